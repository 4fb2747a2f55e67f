/*
 * Filter that applies no filtering: it returns the very list it is given, so every resource
 * passes.
 */
package com.bradetia.mikumikuar.resourcecenter.resourcecenter.filter;

import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;

import java.util.List;

public class AllResourceFilter implements ResourceFilter {
    @Override
    public List<ResourceInfo> filter(List<ResourceInfo> list) {
        return list;
    }
}

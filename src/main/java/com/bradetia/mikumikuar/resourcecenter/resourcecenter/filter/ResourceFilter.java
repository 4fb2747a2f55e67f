/*
 * Contract for filters that take a list of resources and return the list to keep.
 */
package com.bradetia.mikumikuar.resourcecenter.resourcecenter.filter;

import com.bradetia.mikumikuar.resourcecenter.model.ResourceInfo;

import java.util.List;

public interface ResourceFilter {
    List<ResourceInfo> filter(List<ResourceInfo> list);
}

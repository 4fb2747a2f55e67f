/*
 * Rewrites a fetched page's HTML using site-specific string parameters and returns the result.
 */
package com.bradetia.mikumikuar.resourcecenter.pagemodifyer;

import java.util.List;

public interface PageModifyer {
    String modifyPage(String originalPage, List<String> params);
}

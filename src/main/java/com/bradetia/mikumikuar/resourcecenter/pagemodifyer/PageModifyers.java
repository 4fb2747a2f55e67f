/*
 * Registry that maps site keys to page modifiers, filled once in a static block; lookup returns
 * null for any name other than "bowlroll".
 */
package com.bradetia.mikumikuar.resourcecenter.pagemodifyer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageModifyers {
    private static final Map<String, PageModifyer> modifyers = new ConcurrentHashMap<>();
    static {
        modifyers.put("bowlroll", new BowlrollPageModifyer());
    }

    public static PageModifyer getModifyer(String name) {
        return modifyers.get(name);
    }
}

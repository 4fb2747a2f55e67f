/*
 * Declares a map from names to integer progress values and a private helper that takes a name,
 * wrapper, URL, title-and-description names and password, then hands a runnable to a newly created
 * single-thread executor.
 */
package com.bradetia.mikumikuar.resourcecenter.service;

import com.bradetia.mikumikuar.resourcecenter.wrappers.DownloadWrapper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WrapperService {
    private ConcurrentHashMap<String, Integer> nameToProgressMap;

    private void addWrapperTask(final String name, final DownloadWrapper wrapper, final String url, final String[] name_titleAndDescription, final  String password){
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
            }
        });

    }


}

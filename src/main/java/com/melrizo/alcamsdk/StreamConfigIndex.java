/*
 * Builds a sorted, searchable view of camera stream configurations for one format. The constructor
 * drains the given iterator into a map keyed by keyOf and sorts the values by format, then by
 * pixel area. From that sorted order it derives both a key-to-config map and a key array, so
 * keys[i] names configs.get(i). clear() empties everything; afterwards getKeys returns null and
 * indexOf returns -1.
 */
package com.melrizo.alcamsdk;

import com.melrizo.camera.StreamConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Class representing an index of stream configurations. The indexer has 3 elements, a string array with key names, a
 * collection with stream definitions and an hash table for a key string with a StreamConfig.
 */
public class StreamConfigIndex {
    /**
     * Multiplier that puts format ahead of area in the sort: with format 1, a 640x480 stream
     * scores 100,000,000 + 307,200 = 100,307,200. That is below any format 2 stream whose area is
     * under 100,000,000.
     */
    private final int formatScale = 1000 * 1000 * 100;

    /**
     * Consumed entirely by the constructor, so it must be set before filterByFormat runs.
     */
    private Iterator<StreamConfig> pending;
    private HashMap<String, StreamConfig> configsByKey;
    private List<StreamConfig> configs;
    private String[] keys;

    private HashMap<String, StreamConfig> filterByFormat(int format) {
        HashMap<String, StreamConfig> filteredIndex = new HashMap<String, StreamConfig>();

        while (pending.hasNext()) {
            StreamConfig config = pending.next();
            // Format 0 keeps every config, and configs with the same key collapse to the last one
            // seen.
            if (config.format == format || format == 0) {
                filteredIndex.put(keyOf(config), config);
            }
        }

        return filteredIndex;
    }

    private String[] toKeyArray(List<StreamConfig> configList) {
        String[] keyArray = new String[configList.size()];

        int count = 0;
        for (StreamConfig config : configList) {
            keyArray[count++] = keyOf(config);
        }
        return keyArray;
    }

    private List<StreamConfig> sortByFormatAndSize(HashMap<String, StreamConfig> index) {
        List<StreamConfig> configList = new ArrayList<StreamConfig>(index.values());

        Collections.sort(configList, new Comparator<StreamConfig>() {
            @Override
            public int compare(StreamConfig config1, StreamConfig config2) {
                int area1 = config1.width * config1.height;
                int area2 = config2.width * config2.height;

                int score1 = config1.format * formatScale + area1;
                int score2 = config2.format * formatScale + area2;

                // Sorts ascending by score, so within a format smaller streams come first.
                return score1 - score2;
            }
        });

        return configList;
    }

    private HashMap<String, StreamConfig> indexByKey(List<StreamConfig> configList) {
        HashMap<String, StreamConfig> index = new HashMap<String, StreamConfig>();

        for (StreamConfig config : configList) {
            index.put(keyOf(config), config);
        }
        return index;
    }

    /**
     * Produces a key like "<format name> 640x480"; two configs with equal format, width and height
     * share a key.
     */
    public static String keyOf(StreamConfig config) {
        String format = StreamConfig.getFormatString(config.format);

        return format + " " + config.width + "x" + config.height;
    }

    public void clear() {
        if (keys != null) {
            for (int i = 0; i<keys.length; i++) {
                keys[i] = null;
            }
        }

        keys = null;

        // After construction the iterator is already exhausted, so this loop normally removes
        // nothing.
        if (pending != null) {
            while (pending.hasNext()) {
                pending.next();
                pending.remove();
            }
        }

        if (configsByKey != null) {
            configsByKey.clear();
        }

        if (configs != null) {
            configs.clear();
        }
    }

    public String[] getKeys() {
        return keys;
    }

    public List<StreamConfig> getConfigs() {
        return configs;
    }

    public HashMap<String, StreamConfig> getConfigsByKey() {
        return configsByKey;
    }

    public int indexOf(StreamConfig streamConfig) {
        if (configs == null) {
            return -1;
        }

        // Matching is by key, not identity, so a config with the same format and size from
        // elsewhere still finds its sorted position.
        String streamKey = keyOf(streamConfig);

        for (StreamConfig config : configs) {
            String key = keyOf(config);
            if (streamKey.equals(key)) {
                return configs.indexOf(config);
            }
        }

        return -1;
    }

    /**
     * Creates a new instance of StreamConfigIndex with the stream configurations for a format.
     *
     * @param streamConfig iterator for stream configurations
     * @param format       the image format.
     */
    public StreamConfigIndex(Iterator<StreamConfig> streamConfig, int format) {
        pending = streamConfig;
        HashMap<String, StreamConfig> filteredIndex = filterByFormat(format);
        configs = sortByFormatAndSize(filteredIndex);
        configsByKey = indexByKey(configs);
        keys = toKeyArray(configs);
    }
}

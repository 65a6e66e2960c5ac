/*
 * Builds lists, maps and sets from parallel resource arrays, pairing entries by index. Each loop
 * runs over the keys array, so the labels, values or icons must hold at least as many entries. An
 * empty keys array gives an empty result. TypedArray arguments are only read and are not recycled
 * here, so the caller keeps that duty.
 */
package com.vallenix.merchant.utils;

import android.content.res.TypedArray;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.ui.KVItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils(){}

    public static List<KVItem> toKVList(String[] keys, String[] labels){
        return toKVList(keys,labels,null);
    }

    /**
     * Icons are optional: with null, no icon is set, and an index with no resource sets -1.
     * KVItem.create takes the label before the key.
     */
    public static List<KVItem> toKVList(String[] keys, String[] labels,TypedArray icons) {
        List<KVItem> list = new ArrayList<>();
        for (int i = 0, len = keys.length; i < len; i++) {
            KVItem item = KVItem.create(labels[i], keys[i]);
            if(icons!=null) item.icon(icons.getResourceId(i,-1));
            list.add(item);
        }
        return list;
    }

    public static List<Map<String, String>> toMapList(String[] keys, String[] labels) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0, len = keys.length; i < len; i++) {
            Map<String, String> item = new HashMap<>();
            item.put("key", keys[i]);
            item.put("label", labels[i]);
            list.add(item);
        }
        return list;
    }

    public static List<Map<String, String>> toMapList(String[] keys, String[] labels,TypedArray icons) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0, len = keys.length; i < len; i++) {
            Map<String, String> item = new HashMap<>();
            item.put("key", keys[i]);
            item.put("label", labels[i]);
            // Resource ids are stored as decimal strings, with R.drawable.icon_other used where
            // the array has no resource at that index.
            item.put("icon", String.valueOf(icons.getResourceId(i, R.drawable.icon_other)));
            list.add(item);
        }
        return list;
    }

    public static Map<String, String> toMap(String[] keys, String[] values) {
        Map<String, String> itemMapping = new HashMap<>();
        for (int i = 0, len = keys.length; i < len; i++) {
            // A repeated key keeps the value of its last occurrence.
            itemMapping.put(keys[i], values[i]);
        }
        return itemMapping;
    }

    public static Map<String, String> toMap(String[] keys, TypedArray values) {
        Map<String, String> itemMapping = new HashMap<>();
        for (int i = 0, len = keys.length; i < len; i++) {
            // Indexes with no resource fall back to R.drawable.icon_kanche.
            itemMapping.put(keys[i], String.valueOf(values.getResourceId(i, R.drawable.icon_kanche)));
        }
        return itemMapping;
    }

    public static Set<Integer> toSet(int[] availableMenusIndex) {
        Set<Integer> set = new HashSet<>();
        for (int i : availableMenusIndex) {
            // Repeated indexes collapse, so the set may be smaller than the array.
            set.add(i);
        }
        return set;
    }
}

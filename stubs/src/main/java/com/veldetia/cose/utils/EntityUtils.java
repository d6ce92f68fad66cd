/*
 * Stand-in for the maker's object storage engine (com.veldetia.cose), written from its callers;
 * it hands the work on to Hibernate 3.6 and a JDBC database.
 */
package com.veldetia.cose.utils;

import java.util.ArrayList;
import java.util.List;

public class EntityUtils {

    /**
     * Each mandatory relation can be referred to in several ways; returns every combination
     * that takes one way of each relation.
     */
    public static List<List<NameValuePair>> combineMandatoryRelations(List<List<List<NameValuePair>>> mandatoryRelations) {
        List<List<NameValuePair>> combined = new ArrayList<List<NameValuePair>>();
        combined.add(new ArrayList<NameValuePair>());
        for (List<List<NameValuePair>> relation : mandatoryRelations) {
            List<List<NameValuePair>> next = new ArrayList<List<NameValuePair>>();
            for (List<NameValuePair> head : combined) {
                for (List<NameValuePair> way : relation) {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>(head);
                    pairs.addAll(way);
                    next.add(pairs);
                }
            }
            combined = next;
        }
        return combined;
    }

    /** Puts each combination of mandatory relations in front of each optional UOR; only the first when singleUor. */
    public static List<UORPairs> combineMandatoryWithOptionalUORs(List<UORPairs> optionalUors,
            List<List<NameValuePair>> mandatoryUors, boolean singleUor) {
        List<UORPairs> combined = new ArrayList<UORPairs>();
        for (UORPairs optional : optionalUors) {
            for (List<NameValuePair> mandatory : mandatoryUors) {
                UORPairs uor = new UORPairs();
                uor.addAll(mandatory);
                uor.addAll(optional);
                combined.add(uor);
                if (singleUor) {
                    return combined;
                }
            }
        }
        return combined;
    }
}

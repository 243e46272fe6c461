package com.obsalin.BabyWatch.Utility.LocalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;

/**
 * Keeps subscriptions under a key (usually a screen's toString()) so that the screen can end
 * them all when it goes away.
 */
public class SubscriptionUtility {

    private static Map<String, List<Subscription>> subscriptionMap = new HashMap<>();

    public static void add(String key, Subscription subscription) {
        List<Subscription> list = subscriptionMap.get(key);
        if (list == null) {
            list = new ArrayList<>();
            subscriptionMap.put(key, list);
        }
        list.add(subscription);
    }

    public static void remove(String key) {
        List<Subscription> list = subscriptionMap.remove(key);
        if (list != null) {
            for (Subscription subscription : list) {
                subscription.unsubscribe();
            }
        }
    }
}

/*
 * Holds startup components added in the static initializer and, on each init call, runs every
 * one's init in insertion order.
 */
package com.draletro.beauty.data;

import com.lemon.faceu.common.core.InitComponent;
import com.draletro.beauty.scoreguide.ScoreGuideManager;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistry {
    private static List<InitComponent> components = new ArrayList<>();

    static {
        components.add(ScoreGuideManager.getInstance());
    }

    public static void init() {
        for (InitComponent component : components) {
            component.init();
        }
    }
}

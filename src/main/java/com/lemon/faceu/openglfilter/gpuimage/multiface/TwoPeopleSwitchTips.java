/*
 * Tips for the two-person switch effect: two tip images, a fixed expectation of two faces, and an
 * index order of 1 then 0 passed to TipsBase.
 */
package com.lemon.faceu.openglfilter.gpuimage.multiface;

public class TwoPeopleSwitchTips extends TipsBase {
    final static int[] indexOrder = new int[]{1, 0};

    public TwoPeopleSwitchTips() {
        super();
        addTipsImage("two_people_switch_tips1.png");
        addTipsImage("two_people_switch_tips2.png");
    }

    @Override
    protected int getTipsCount() {
        return 2;
    }

    @Override
    protected int getExpectedFaceCount() {
        return 2;
    }

    @Override
    protected int[] getIndexOrder() {
        return indexOrder;
    }

}

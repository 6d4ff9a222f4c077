/*
 * Tips for the clone-face effect: two tip images, an expected face count equal to the detected
 * count, and an index order of five zeros passed to TipsBase.
 */
package com.lemon.faceu.openglfilter.gpuimage.multiface;

public class CloneFaceTips extends TipsBase {
    final static int[] indexOrder = new int[]{0, 0, 0, 0, 0};

    public CloneFaceTips() {
        super();
        addTipsImage("clone_face_tips1.png");
        addTipsImage("clone_face_tips2.png");
    }

    @Override
    protected int getTipsCount() {
        return 2;
    }

    @Override
    protected int getExpectedFaceCount() {
        return faceResult.faceCount;
    }

    @Override
    protected int[] getIndexOrder() {
        return indexOrder;
    }
}

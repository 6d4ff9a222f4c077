/*
 * Settings for one sub filter pass: its folder name, optional shader sources that replace the
 * built-in ones when non-empty, texture paths relative to that folder, and optional represent
 * params that enable step uniforms.
 */
package com.lemon.faceu.openglfilter.gpuimage.distortion;

import java.util.ArrayList;
import java.util.List;

public class SubFilterConfig {
    public List<String> texturePaths = new ArrayList<>();
    public String name = null;
    public String vertexShader = null;
    public String fragmentShader = null;
    public List<RepresentParam> representParams = null;
    public String representFileName = "represent.txt";
    public String fragmentShaderFile = null;
    public String vertexShaderFile = null;
}

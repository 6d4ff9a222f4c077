// Stand-in for the native effect engine's corner-info type (libfupi), which is not available here.
package com.lemon.faceu.fupi;

public class CornerInfo {
}

package com.evledor.heightwordscross.useful.EasyAdri;

/**
 * The app's name for com.easy.adri.JavaHelpers: its nested callback types are inherited.
 */
public class JavaHelpers extends com.easy.adri.JavaHelpers {
}

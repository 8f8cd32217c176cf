/*
 * Holds eight oe values built once in the static initializer, each wrapping a shared content
 * object: seven NavButtonContent constants and the RefreshIcon instance. Each is created with a
 * distinct integer key and false, and callers read the fields directly. AnimatedVisibilityContent,
 * for example, uses composableLambda2 and composableLambda3.
 */
package com.tellelix.server;

import unnamed.oe;

public abstract class ComposableSingletons {

    public static final oe composableLambda1;

    public static final oe composableLambda2;

    public static final oe composableLambda3;

    public static final oe composableLambda4;

    public static final oe composableLambda5;

    public static final oe composableLambda6;

    public static final oe composableLambda7;

    public static final oe composableLambda8;

    static {
        NavButtonContent navButtonContent = NavButtonContent.exitAppButton;
        // Each literal key appears only once among the eight entries.
        composableLambda1 = new oe(-1120263001, false, navButtonContent);
        NavButtonContent navButtonContent2 = NavButtonContent.homeButton;
        composableLambda2 = new oe(1125926801, false, navButtonContent2);
        NavButtonContent navButtonContent3 = NavButtonContent.recentsButton;
        composableLambda3 = new oe(-1232247672, false, navButtonContent3);
        RefreshIcon refreshIcon = RefreshIcon.instance;
        // The only entry whose content is not a NavButtonContent constant.
        composableLambda4 = new oe(1306935058, false, refreshIcon);
        NavButtonContent navButtonContent4 = NavButtonContent.usbPermissionButton;
        composableLambda5 = new oe(-650551503, false, navButtonContent4);
        NavButtonContent navButtonContent5 = NavButtonContent.homeKeyButton;
        composableLambda6 = new oe(-943838868, false, navButtonContent5);
        NavButtonContent navButtonContent6 = NavButtonContent.recentsKeyButton;
        composableLambda7 = new oe(-570369387, false, navButtonContent6);
        NavButtonContent navButtonContent7 = NavButtonContent.settingsPermissionButton;
        composableLambda8 = new oe(1540746333, false, navButtonContent7);
    }
}

/*
 * Fixed integer codes gathered in one class. All eleven values differ, so any two of them can be
 * told apart when compared. VEHICLE_EDITOR is private, so only code inside this class can read it.
 */
package com.vallenix.merchant.domain;

public class Consts {
    public static final int OPEN_MENU = 50;

    public static final int MODIFY_USER_INFO = 100;

    public static final int BIND_SHARE_ACCOUNTS = 101;

    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;

    public static final int DISTRIBUTION_DIALOG = 500;

    public static final int DISTRIBUTION_DIALOG_FOR_SEND = 501;

    public static final int VEHICLE_VIEWER = 400;

    public static final int EDIT_VEHICLE = 600;

    private static final int VEHICLE_EDITOR = 401;

    public static final int SELECT_AREA = 700;

    public static final int SELECT_VEHICLE_MODEL = 701;
}

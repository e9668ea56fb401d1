/*
 * Pairs a theme name with its layout specs, both set once in the constructor and read only through
 * getters. UiThemeSpecs bundles padding, a layout type and three column-count arrays, one each for
 * tiny, mid and large devices. Because its constructor is private, only code inside QUiTheme can
 * build one directly.
 */
package com.belsaro.mdc.android.model.specs;

import java.io.Serializable;
import java.util.Arrays;

public class QUiTheme implements Serializable {
    
    private UiThemeName uiThemeName;
    private UiThemeSpecs uiThemeSpecs;


    public QUiTheme(UiThemeName uiThemeName, UiThemeSpecs uiThemeSpecs){
        this.uiThemeName = uiThemeName;
        this.uiThemeSpecs = uiThemeSpecs;
    }

    public UiThemeName getUiThemeName() { return uiThemeName; }
    public UiThemeSpecs getUiThemeSpecs() { return uiThemeSpecs; }




    public static class UiThemeSpecs implements Serializable{

        //default value
        private int padding = 0;
        /**
         * The constructor overwrites each of these starting values and keeps the caller's arrays
         * without copying them. An array passed in, or one returned by a getter, is the same
         * object held here, so changing its elements changes this spec.
         */
        private int []columnCountTinyDevice = {0, 0};
        private int []columnCountMidDevice = {0, 0};
        private int []columnCountLargeDevice = {0, 0};
        private int layoutType = 0;

        private UiThemeSpecs(int padding, int []columnCountTinyDevice, int []columnCountMidDevice, int []columnCountLargeDevice, int layoutType){
            this.padding                = padding;
            this.columnCountTinyDevice  = columnCountTinyDevice;
            this.columnCountMidDevice   = columnCountMidDevice;
            this.columnCountLargeDevice = columnCountLargeDevice;
            this.layoutType             = layoutType;
        }


        public int getPadding() { return padding; }
        public int[] getColumnCountTinyDevice() { return columnCountTinyDevice; }
        public int[] getColumnCountMidDevice() { return columnCountMidDevice; }
        public int[] getColumnCountLargeDevice() { return columnCountLargeDevice; }
        public int getLayoutType() { return layoutType; }


        @Override
        public String toString() {
            // Arrays.toString prints the array elements, for example columnCountTinyDevice=[0, 0],
            // instead of the array's identity.
            return "UiThemeSpecs{" +
                    "padding=" + padding +
                    ", columnCountTinyDevice=" + Arrays.toString(columnCountTinyDevice) +
                    ", columnCountMidDevice=" + Arrays.toString(columnCountMidDevice) +
                    ", columnCountLargeDevice=" + Arrays.toString(columnCountLargeDevice) +
                    ", layoutType=" + layoutType +
                    '}';
        }
    }


    public enum UiThemeName{
        STANDARD,
        A,
        B,
        C,
        D,
        E,
        F
    }


}

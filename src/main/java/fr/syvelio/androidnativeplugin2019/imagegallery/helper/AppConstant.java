/*
 * Constants shared by the gallery screens: the grid's column count, its spacing in dp, and the
 * lower-case extensions a file needs to be listed.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.helper;

import java.util.Arrays;
import java.util.List;

public class AppConstant {

    // Number of columns of the grid gallery
    public static final int NUM_OF_COLUMNS = 3;

    // Gap around and between grid cells, in dp
    public static final int GRID_PADDING = 8;

    // Image file extensions shown by the galleries, lower case
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
}

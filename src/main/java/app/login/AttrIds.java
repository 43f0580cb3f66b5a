/*
 * Arrays of styleable attribute ids for preference widgets, each in ascending order as
 * obtainStyledAttributes expects. Code that reads a TypedArray uses an attribute's position in its
 * array as the index, so inserting or reordering entries shifts every later index.
 */
package app.login;

public abstract class AttrIds {
    public static final int[] attrsCheckBoxPreference = {16843247, 16843248, 16843249, 2130968700, 2130969175, 2130969176};
    public static final int[] attrsPreferenceTheme = {16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130968693, 2130968694, 2130968695, 2130968699, 2130969064, 2130969082};
    public static final int[] attrsSwitchPreferenceCompat = {2130969274};
    public static final int[] attrsTwoStatePreference = {16842930, 16843256, 2130968826, 2130968827, 2130969274};
    /**
     * Holds the first four ids of attrsTwoStatePreference, without its final entry.
     */
    public static final int[] attrsTwoStateCompat = {16842930, 16843256, 2130968826, 2130968827};
    public static final int[] attrsPreferenceLayout = {16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130968620, 2130968622, 2130968690, 2130968691, 2130968824, 2130968825, 2130968961, 2130968974, 2130968975, 2130968984, 2130968986, 2130968990, 2130969067, 2130969077, 2130969138, 2130969142, 2130969149, 2130969174, 2130969209, 2130969279};
    public static final int[] attrsPreferenceFragment = {16843239, 2130968982, 2130969068};
    public static final int[] attrsDialogPreference = {16843039, 16843040, 2130969055, 2130969056};
    public static final int[] attrsSeekBar = {16842994, 16843062, 2130968615, 2130969059, 2130969135, 2130969145, 2130969273};

    /**
     * attrsListPreference and attrsListPreferenceTheme hold the same ten ids, and both contain all
     * six ids of attrsCheckBoxPreference.
     */
    public static final int[] attrsListPreference = {16843247, 16843248, 16843249, 16843627, 16843628, 2130968700, 2130969175, 2130969176, 2130969184, 2130969185};
    public static final int[] attrsListPreferenceTheme = {16843247, 16843248, 16843249, 16843627, 16843628, 2130968700, 2130969175, 2130969176, 2130969184, 2130969185};
}

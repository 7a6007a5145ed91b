/*
 * Defines the deployment table's colors as static color property constants, each built from a
 * storage key, a default color and two further strings whose names end in displayName and
 * description. The defaults cover the background and foreground of unselected and selected rows,
 * plus foregrounds for new, modified and differing items and a background for differing items. All
 * constants are built once at class initialization, so any default read from the Swing look and
 * feel is taken at that moment.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.property.type.ColorProperty;

import java.awt.Color;

import javax.swing.UIManager;

public final class DeploymentTableColors
{
    private DeploymentTableColors()
    {
    }
    
    /**
     * Defaults to white, while the selected background below comes from the look and feel.
     */
    public static final ColorProperty DefaultItemBackground = new ColorProperty(
            "Colors.Deployment.BackgroundNotSelected", new Color(255, 255, 255),
            "ClientConfiguration.Colors.Deployment.Background.NotSelected.displayName",
            "ClientConfiguration.Colors.Deployment.Background.NotSelected.description");
    
    /**
     * UIManager.getColor reads the look and feel defaults current when this class is initialized,
     * so a look and feel installed later does not change this default; if the key is absent, the
     * call yields null.
     */
    public static final ColorProperty DefaultItemSelectedBackground = new ColorProperty(
            "Colors.Deployment.BackgroundSelected",
            UIManager.getColor("Tree.selectionBackground"),
            "ClientConfiguration.Colors.Deployment.Background.Selected.displayName",
            "ClientConfiguration.Colors.Deployment.Background.Selected.description");
    
    public static final ColorProperty DefaultItemForeground = new ColorProperty(
            "Colors.Deployment.Foreground.DefaultItem", new Color(0, 0, 0),
            "ClientConfiguration.Colors.Deployment.DefaultItem.displayName",
            "ClientConfiguration.Colors.Deployment.DefaultItem.description");
    
    /**
     * Read once at class initialization, like the selected background above.
     */
    public static final ColorProperty DefaultItemSelectedForeground = new ColorProperty(
            "Colors.Deployment.Foreground.DefaultItemSelected",
            UIManager.getColor("Tree.selectionForeground"),
            "ClientConfiguration.Colors.Deployment.DefaultItemSelected.displayName",
            "ClientConfiguration.Colors.Deployment.DefaultItemSelected.description");
    
    public static final ColorProperty NewItemForeground = new ColorProperty(
            "Colors.Deployment.Foreground.NewItem", Colors.ITEM_NEW_COLOR,
            "ClientConfiguration.Colors.Deployment.NewItem.displayName",
            "ClientConfiguration.Colors.Deployment.NewItem.description");
    
    /**
     * Shares Colors.ITEM_NEW_COLOR with NewItemForeground, so by default a new item keeps its text
     * color when selected.
     */
    public static final ColorProperty NewItemSelectedForeground = new ColorProperty(
            "Colors.Deployment.Foreground.NewItemSelected",
            Colors.ITEM_NEW_COLOR,
            "ClientConfiguration.Colors.Deployment.NewItemSelected.displayName",
            "ClientConfiguration.Colors.Deployment.NewItemSelected.description");
    
    public static final ColorProperty ModifiedItemForeground = new ColorProperty(
            "Colors.Deployment.Foreground.ModifiedItem",
            Colors.ITEM_MODIFIED_COLOR,
            "ClientConfiguration.Colors.Deployment.ModifiedItem.displayName",
            "ClientConfiguration.Colors.Deployment.ModifiedItem.description");
    
    /**
     * Likewise shares Colors.ITEM_MODIFIED_COLOR with the unselected modified foreground.
     */
    public static final ColorProperty ModifiedItemSelectedForeground = new ColorProperty(
            "Colors.Deployment.Foreground.ModifiedItemSelected",
            Colors.ITEM_MODIFIED_COLOR,
            "ClientConfiguration.Colors.Deployment.ModifiedItemSelected.displayName",
            "ClientConfiguration.Colors.Deployment.ModifiedItemSelected.description");
    
    /**
     * White by default, paired with the gray (128, 128, 128) default of DiffItemBackground below.
     */
    public static final ColorProperty DiffItemForeground = new ColorProperty(
            "Colors.Deployment.Foreground.DiffItem",
            new Color(255, 255, 255),
            "ClientConfiguration.Colors.Deployment.Foreground.DiffItem.displayName",
            "ClientConfiguration.Colors.Deployment.Foreground.DiffItem.description");
    
    public static final ColorProperty DiffItemBackground = new ColorProperty(
            "Colors.Deployment.Background.DiffItem",
            new Color(128, 128, 128),
            "ClientConfiguration.Colors.Deployment.Background.DiffItem.displayName",
            "ClientConfiguration.Colors.Deployment.Background.DiffItem.description");
}

/*
 * Holds one named int constant, which javac inlines into every class that reads it.
 */
package app.resource.ids;

public final class UcropMenuIds {
    public static final int ucrop_menu_activity=0x7f0d0000;

 }

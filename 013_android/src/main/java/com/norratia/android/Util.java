/*
 * Looks up an Android resource id by reflection on the package's generated R class, from the
 * nested class's simple name and the field name.
 */
package com.norratia.android;

public class Util {
    public static int getResourceIdByName(String packageName, String className, String name)
    {
        int id = 0;

        try {
            Class rCls = Class.forName(packageName + ".R");
            Class[] classes = rCls.getClasses();
            Class desireClass = null;

            // Find the nested R class (e.g. R$drawable) with the requested simple name
            for (int i = 0; i < classes.length; ++i)
            {
                // Compares the text after the first '$' in the binary name, so R$drawable matches
                // "drawable"; a name without '$' throws and ends the lookup.
                if (classes[i].getName().split("\\$")[1].equals(className))
                {
                    desireClass = classes[i];
                    break;
                }
            }

            if (desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stays 0 when no nested class matches, the field is missing or any reflection step
        // throws.
        return id;
    }
}

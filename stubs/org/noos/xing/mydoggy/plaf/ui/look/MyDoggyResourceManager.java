// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// makes the helper objects of the manager; a caller may put in its own maker for a kind of object.
package org.noos.xing.mydoggy.plaf.ui.look;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.plaf.ui.util.ParentOfQuestion;

public class MyDoggyResourceManager {

    /** What a maker is given: the objects of the moment, by their class. */
    public interface Context {
        Object get(Object key);
    }

    public interface ObjectCreator {
        Object create(Context context);
    }

    private final Map<Class, ObjectCreator> creators = new HashMap<>();

    public MyDoggyResourceManager() {
        putInstanceCreator(ParentOfQuestion.class,
                context -> new ParentOfQuestion((Component) context.get(Component.class), (ToolWindow) context.get(ToolWindow.class)));
    }

    public void putInstanceCreator(Class type, ObjectCreator creator) {
        creators.put(type, creator);
    }

    /** Makes an object of the given kind from the context's objects (given as class, object pairs). */
    public Object createInstance(Class type, Object... keysAndValues) {
        Map<Object, Object> values = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) values.put(keysAndValues[i], keysAndValues[i + 1]);
        ObjectCreator creator = creators.get(type);
        if (creator == null) throw new IllegalArgumentException("No instance creator for " + type.getName());
        return creator.create(values::get);
    }
}

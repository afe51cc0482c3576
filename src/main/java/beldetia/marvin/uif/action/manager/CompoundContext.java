/*
 * Merges several contexts into one and queries them in the order they were given. A single lookup
 * returns the first non-null answer, and lookupAll gathers the answers from every context.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.Context;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CompoundContext implements Context {
    private List contexts;

    /**
     * Creates a new <CODE>CompoundContext</code> using the specified
     * <CODE>Context</code>s.
     */

    public CompoundContext(Context context1, Context context2) {
        this(Arrays.asList(new Context[] {context1, context2}));
    }

    /**
     * Creates a new <CODE>CompoundContext</code> using the specified
     * collection of <CODE>Context</code>s.
     */

    public CompoundContext(Collection contexts) {
        // The list is copied, so later changes to the caller's collection do not change which
        // contexts are searched.
        this.contexts = new LinkedList(contexts);
    }

    /**
     * Returns the first non-null result in context order, so an earlier context hides the same
     * type in later ones. Returns null only when every context returns null.
     */
    public Object lookup(Class objectClass) {
        Iterator it = contexts.iterator();

        while (it.hasNext()) {
            Context context = (Context) it.next();
            Object object = context.lookup(objectClass);

            if (object != null) {
                return object;
            }
        }

        return null;
    }

    /**
     * Joins the results from each context in context order and keeps duplicates.
     */
    public Object[] lookupAll(Class objectClass) {
        Iterator it = contexts.iterator();
        List objects = new LinkedList();

        while (it.hasNext()) {
            Context context = (Context) it.next();

            objects.addAll(Arrays.asList(context.lookupAll(objectClass)));
        }

        // The array is created with objectClass as its element type, so callers can cast the
        // result to an array of that class.
        return objects.toArray((Object[]) Array.newInstance(objectClass,
                        objects.size()));
    }
}

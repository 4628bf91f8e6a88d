/*
 * Finds a specification for a group of objects by reflection. The first object whose package is
 * not a core package picks the package. In that package, a class with the "Ligature" suffix is
 * looked up for the first object. Its public "specification" method, whose parameter types match
 * the objects' runtime classes, is then invoked, and any failure yields null.
 */
package alt.dev.szobject;

import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class SZLigature {
	
    /**
     * Sorted once at load, because Arrays.binarySearch needs a sorted array.
     */
    private static final String[] CorePackageNames = {SZLog.class.getPackage().getName(), SZLigature.class.getPackage().getName()};
    
    static {
        Arrays.sort(CorePackageNames);
    }
	
	private SZLigature() {
		super();
	}
	
    /**
     * Core packages reset the result to null, and objects without a package leave it null. The
     * result is therefore the first non-core package, or null, including for an empty array.
     */
    private static Package packageForObjects(Object[] objects) {
        if (objects != null) {
            Package pakage = null;
            for (int i = 0, j = objects.length; i < j; i++) {
                Object object = objects[i];
                pakage = SZRuntime.classForObject(object).getPackage();
                
                if (pakage != null) {
                    if (Arrays.binarySearch(CorePackageNames, pakage.getName()) < 0) break;
                    else pakage = null;
                }
            }

            return pakage;
        } else throw new IllegalArgumentException("SZLigature.packageForObjects: null objects.");
    }
    
	
	private static Class[] typesForObjects(Object[] objects) {
		if (objects != null) {
			int length = objects.length;
			Class[] types = new Class[length];
		
			for (int i = 0; i < length; ++i) {
				types[i] = SZRuntime.classForObject(objects[i]);
			}
			return types;
		} else throw new IllegalArgumentException("SZLigature.typesForObjects: null objects.");
	}
	
	private static SZSpecification specificationWithObjects(Object[] objects) {
		if (objects != null) {
			final Package pakage = packageForObjects(objects);
			if (pakage != null) {
				// The class is looked up for the first object even when the package came from a
				// later one.
				final Class ligature = SZRuntime.classForObjectInPackageWithSuffix(objects[0], pakage.getName(), Suffix);
				if (ligature != null) {
					try {
						// Class.getMethod matches parameter types exactly, so a method declared
						// with a supertype of an argument's runtime class is not found. Passing
						// the Class object as receiver only works for a static method, and any
						// reflection failure ends in null.
						final Method method = ligature.getMethod(MethodName, typesForObjects(objects));

						if (SZSpecification.class.isAssignableFrom(method.getReturnType())) 
							return (SZSpecification)method.invoke(ligature, objects);
					} catch (Exception exception) {
						// Ignore the exception...
					}
				}
			} return null;
		} else throw new IllegalArgumentException("SZLigature.specificationWithObjects: null objects.");
	}
	
	public static SZSpecification specification(Object object, Object value) {
		if (object != null) {
			if (value != null) {
				// An array is spread into separate arguments, and a value equal to the object
				// gives null without any lookup.
				if (value instanceof Object[]) return specification(object, (Object[])value);
				else if (!object.equals(value)) return specificationWithObjects(new Object[]{object, value});
				else return null;
			} else throw new IllegalArgumentException("SZLigature.specification: null value.");
		} else throw new IllegalArgumentException("SZLigature.specification: null object.");
	}
	
	public static SZSpecification specification(Object object, Object[] values) {
		if (object != null) {
			if (values != null) {
				Object[] objects = new Object[values.length + 1];
				objects[0] = object;
				System.arraycopy(values, 0, objects, 1, values.length);
				return specificationWithObjects(objects);
			} else throw new IllegalArgumentException("SZLigature.specification: null values.");
		} else throw new IllegalArgumentException("SZLigature.specification: null object.");
	}

	private static final String Suffix = "Ligature";
	private static final String MethodName = "specification";
}

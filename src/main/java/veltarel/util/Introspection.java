/*
 * Finds fields and methods by name through a class's superclass chain, and for methods also
 * through the interfaces it implements. It uses getDeclared lookups, so non-public members are
 * found too. getMethod searches classes from ownerClass upward first, and only then the interfaces
 * collected by getAllInterfaces. getAllInterfaces walks the superclasses and, depth first, the
 * superinterfaces of each interface, without duplicates.
 */
package veltarel.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Introspection {

	/**
	 * Finds declared field of ownerClass or its superclasses.
	 * @param ownerClass
	 * @param fieldName
	 * @return field
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 */
	public static Field findField(Class ownerClass, String fieldName) throws NoSuchFieldException, IllegalArgumentException {
		if(ownerClass==null || fieldName==null) {
			throw new IllegalArgumentException();
		}
		Field field = null;
		try {
			// Recursion climbs one superclass per call and stops at the null superclass above
			// Object. Interfaces are never searched for fields, and the final NoSuchFieldException
			// carries no message.
			field = ownerClass.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			Class superClass = ownerClass.getSuperclass();
			if (superClass != null) {
				field = findField(superClass, fieldName);
			}
		}
		if (field == null) {
			throw new NoSuchFieldException();
		}
		return field;
	}

	/**
	 * 
	 * If there is several methods with name methodName and ownerClass and some
	 * implementations of interfaces only one of them was declared originaly.
	 * 
	 * @param ownerClass
	 * @param methodName
	 * @param parameterTypes
	 * @return the first matching declared method
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 */
	public static Method getMethod(
			Class ownerClass, 
			String methodName, Class[] parameterTypes) 
			throws NoSuchMethodException, IllegalArgumentException {
		if(ownerClass==null || methodName==null) {
			throw new IllegalArgumentException();
		}
		Class cls = ownerClass;
		while(cls!=null) {
			try {
				// The first class in the chain that declares a matching signature wins, so an
				// override hides the superclass method.
				return cls.getDeclaredMethod(methodName, parameterTypes);
				
			} catch (NoSuchMethodException e) {
				cls = cls.getSuperclass();
				continue;
			}
		}
		// Reveal in interfaces used by ownerClass.
		Class[] interfaces = getAllInterfaces(ownerClass); 
		// Interfaces are tried in collection order: a class's own interfaces and their
		// superinterfaces come before those of its superclasses.
		for(int i=0;i<interfaces.length;i++) {
			try {
				return interfaces[i].getDeclaredMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException e) {
				continue;
			}
		}
		throw new NoSuchMethodException(); 
	}
	
	/**
	 * Tries to retrieve all interfaces used by cls by scanning class hierarchy
	 * of cls.
	 * 
	 * @param cls class object owning of getClass().getInterfaces() method 
	 * 
	 * @return all interfaces implemented by cls.
	 */
	public static Class[] getAllInterfaces(Class cls) {
		return getAllInterfaces(cls, null);
	}
	
	public static Class[] getAllInterfaces(Class cls,Class lastClass) {
		// lastClass bounds the walk and is itself excluded. If it is not an ancestor of cls, the
		// walk runs to the top of the hierarchy.
		if(lastClass!=null && (lastClass.isInterface() || lastClass.isPrimitive())) {
			throw new IllegalArgumentException();
		}
		List list = new ArrayList();
		// An interface passed as cls is listed first. Its superclass is null, so only its
		// superinterfaces follow.
		if(cls.isInterface()) {
			list.add(cls);
		}
		Class cs = cls;
		while(cs!=null && cs!=lastClass) {
			getInterfaceSubtree(cs,list);
			cs = cs.getSuperclass(); 
		}
		return (Class[]) list.toArray(new Class[list.size()]);
	}
	
	private static void getInterfaceSubtree(Class cls,List list) {
		Class[] interfaces = cls.getInterfaces();
		for(int i=0;i<interfaces.length;i++) {
			if(!list.contains(interfaces[i])) {
				list.add(interfaces[i]);
			}
			getInterfaceSubtree(interfaces[i],list);
		}
	}
	
}

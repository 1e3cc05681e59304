/*
 * Rebuilds an object graph from org.json data by reflection, driven by @IQSerialObject on classes
 * and @IQField on fields, methods and method parameters. DSerializeInternal does the core work: it
 * creates the instance through its no-argument constructor and runs an @IQBefore hook. It then
 * assigns annotated fields class by class, from the highest contiguous annotated superclass down,
 * invokes annotated methods sorted by order with arguments read from the same JSON, and finally
 * runs an @IQAfter hook. Nested annotated objects recurse through DSerializeInternal, and
 * collection fields go through fillInArray or fillInArrayFromMap, which call back into it for each
 * object element. FieldHolder carries the parsed annotation settings for fields, methods and
 * parameters between these steps.
 */
package com.inqbarna.serialization;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class offers means to recover a full-fledged object hierarchy from a JSON source.
 * 
 * This class will only be in charge of serializing a given classhierarchy annotated with
 * the decorators in this package. To find out how to annotate your classes to be able
 * to recover the data structure of a given JSON hierarchy, please, refer to the each
 * of the annotation classes
 */
public final class DSerializerJSONImpl {

	/**
	 * Indexes into the two-slot array returned by getPrePostMethods; a slot stays null when no
	 * matching zero-argument hook exists.
	 */
	private static final int PRE_METHOD = 0;
	private static final int POST_METHOD = 1;

	/**
	 * This method performs the recovery of the data from the source, creating a new instance of the given
	 * class as the root object that will receive the recovered data.
	 * 
	 * @param clazz      Class annotated with {@link IQSerialObject} to be instantiated and filled in.
	 * @param dataSource JSON object holding the data that needs to be recovered.
	 * @throws IQSerializationException In case of misconfiguration, or data problems.
	 */
	@SuppressWarnings("unchecked")
	public static <V> V DSerialize(Class<V> clazz, JSONObject dataSource) throws IQSerializationException {
		// The unchecked cast holds because DSerializeInternal instantiates exactly clazz through
		// that class's own declared constructor.
		return (V)DSerializeInternal(clazz, dataSource);
	}
	
	public static <V> ArrayList<V> DSerialize(Class<V> elemsClazz, JSONArray array) throws IQSerializationException {
		// Passing false means any element that fails to parse aborts the whole call instead of
		// being skipped.
		return DSerialize(elemsClazz, array, false);
	}
	
	@SuppressWarnings("unchecked")
	public static <V> ArrayList<V> DSerialize(Class<V> elemsClazz, JSONArray array, boolean discardIfException) throws IQSerializationException {
		ArrayList<V> retVal;
		try {
			// Passing ArrayList.class makes fillInArray build a fresh ArrayList, since ArrayList
			// is assignable from itself. The element class is only validated once the array has at
			// least one element.
			retVal = (ArrayList<V>) fillInArray(ArrayList.class, elemsClazz, array, discardIfException);
			return retVal;
		} catch (InstantiationException e) {
			throw new IQSerializationException("Problem encounteres while deserializing", e);
		} catch (IllegalAccessException e) {
			throw new IQSerializationException("Problem encounteres while deserializing", e);
		} catch (JSONException e) {
			throw new IQSerializationException("Invalid JSON has been fonund while deserializing", e);
		}
		
	}
	
	/**
	 * Requires the class annotation before anything else, so an unannotated class fails without
	 * touching the JSON.
	 */
	private static Object DSerializeInternal(Class<?> clazz, JSONObject dataSource) throws IQSerializationException {
		
		IQSerialObject objAnotation = clazz.getAnnotation(IQSerialObject.class);
		if (null == objAnotation) {
			throw new IQSerializationException("You need to annotate your class with @IQSerialObject");
		}
		
		// This check sits outside the try block, so a null source surfaces as a plain
		// IllegalArgumentException rather than being wrapped like the later failures.
		if (null == dataSource) {
			throw new IllegalArgumentException("Can't give null second argument here");
		}
		
		try {
			Constructor<?> defConstructor;
			try {
				// getDeclaredConstructor finds a no-argument constructor of any visibility, but
				// only on clazz itself; the setAccessible call below lets private ones be used.
				defConstructor = clazz.getDeclaredConstructor();
			} catch (NoSuchMethodException noMethod) {
				throw new IQSerializationException("You need to have default constructor for the class: " + clazz.getName(), noMethod);
			}
			
			AccessibleObject.setAccessible(new AccessibleObject[] { defConstructor }, true);
			Object instance = defConstructor.newInstance();
			
			// Hooks are looked up only among clazz's own declared methods, so @IQBefore or
			// @IQAfter methods declared solely in a superclass are not run.
			Method[] prePostMethods = getPrePostMethods(clazz);
			
			//Let's look for all the processable fields in this class and baseclasses
			
			Stack<Class<?>> classes = new Stack<Class<?>>();
			// Walks up while superclasses stay annotated. For C extends B extends A, with B and A
			// annotated, the stack holds C, B, A. If B were unannotated, A would be skipped even
			// if annotated.
			Class<?> tmp = clazz;
			do {
				classes.push(tmp);
				tmp = tmp.getSuperclass();
				if (null != tmp) {
					IQSerialObject ann = tmp.getAnnotation(IQSerialObject.class);
					if (null == ann) {
						//This class is discarded
						tmp = null;
					}
				}
			} while (null != tmp);
			
			if (null != prePostMethods[PRE_METHOD]) {
				System.out.println("Will execute pre-method: " + prePostMethods[PRE_METHOD]);
				// Runs after construction but before any field is assigned, so it sees only
				// constructor-initialised state.
				prePostMethods[PRE_METHOD].invoke(instance, (Object[])null);
			}
			
			// Shared across every class in the hierarchy and passed into extractSortedFields, so a
			// subclass method can find and update the holder of the base method it overrides.
			ArrayList<FieldHolder> gatheredMethods = new ArrayList<FieldHolder>();
			while (false == classes.isEmpty()) {
				
				// Popping yields the base-most class first, so base fields are always assigned
				// before subclass fields; "order" only sorts fields within one class.
				Class<?> current = classes.pop();
				ArrayList<FieldHolder> fields = extractSortedFields(current, gatheredMethods);
				
				//Let's read all the felds and set it over the instance variable
				for (FieldHolder fh : fields) {
					if (fh.isArray) {
						// Collection fields are never optional: getJSONObject or getJSONArray
						// throws JSONException when the key is missing or has the wrong type, and
						// that is wrapped below.
						if (fh.arraysFromMap) {
							fh.field.set(instance, fillInArrayFromMap(fh.field.getType(), fh.containedElems, 
												dataSource.getJSONObject(fh.fName), fh.discardIfExcept));
						} else {
							fh.field.set(instance, fillInArray(fh.field.getType(), fh.containedElems, 
												dataSource.getJSONArray(fh.fName), fh.discardIfExcept));
						}
					} else {
						fh.field.set(instance, extractFieldValue(fh, dataSource));
					}
				}
			}
			
			//Now we must execute all methods in proper order.
			Collections.sort(gatheredMethods, new Comparator<FieldHolder>() {

				// Collections.sort is stable, so methods with equal order keep gathering order,
				// base class before subclass.
				@Override
				public int compare(FieldHolder lhs, FieldHolder rhs) {
					return lhs.order - rhs.order;
				}
			});
			
			for (FieldHolder fh: gatheredMethods) {
				if (fh.isMethod) {
					// Arguments are read at call time from the same source; every field is already
					// assigned, so methods may rely on them.
					Object[] params = extractParamValues(fh.methodFields, dataSource);
					// For an overridden method the holder still keeps the base Method, but
					// Method.invoke dispatches virtually, so the subclass implementation runs.
					fh.method.invoke(instance, params);
				}
			}
			
			if (null != prePostMethods[POST_METHOD]) {
				System.out.println("Will execute post-method: " + prePostMethods[POST_METHOD]);
				// Runs last, after every field and annotated method, so it sees the fully
				// populated object.
				prePostMethods[POST_METHOD].invoke(instance, (Object[])null);
			}
			
			return instance;
		} catch (InstantiationException e) {
			throw new IQSerializationException("Problem encounteres while deserializing", e);
		} catch (IllegalAccessException e) {
			throw new IQSerializationException("Problem encounteres while deserializing", e);
		} catch (IllegalArgumentException e) {
			throw new IQSerializationException("Problem encounteres while deserializing", e);
		} catch (InvocationTargetException e) {
			throw new IQSerializationException("Problem encounteres while deserializing", e);
		} catch (JSONException e) {
			throw new IQSerializationException("Invalid JSON has been fonund while deserializing", e);
		}
		
	}

	/**
	 * Returns a two-slot array with the pre hook at PRE_METHOD and the post hook at POST_METHOD.
	 * Annotated methods that take parameters are ignored silently.
	 */
	private static Method[] getPrePostMethods(Class<?> clazz) {
		Method[] retVal = new Method[] {null, null};
		Method[] allMethods = clazz.getDeclaredMethods();
		for (Method m: allMethods) {
			// Because of the else-if, a method carrying both annotations only counts as the pre
			// hook.
			if (m.isAnnotationPresent(IQBefore.class)) {
				if (m.getParameterTypes().length == 0) {
					AccessibleObject.setAccessible(new Method[] {m}, true);
					retVal[PRE_METHOD] = m;
				}
			} else if (m.isAnnotationPresent(IQAfter.class)){
				if (m.getParameterTypes().length == 0) {
					AccessibleObject.setAccessible(new Method[] {m}, true);
					retVal[POST_METHOD] = m;
				}
			}
			// Stops once both slots are filled. If several methods carry the same annotation,
			// which one is kept depends on getDeclaredMethods order, which is unspecified.
			if (null != retVal[PRE_METHOD] && null != retVal[POST_METHOD]) {
				break;
			}
		}
		return retVal;
	}

	/**
	 * Without the annotation check, a match needs the same name, identical parameter types in
	 * order, and a declaring class of the base method that is assignable from the subclass's
	 * declaring class. Return types are not compared.
	 */
	private static boolean isOverride(Method subclassImpl, Method baseImpl) {
		boolean overrides = false;
		if (subclassImpl.isAnnotationPresent(Override.class)) {
			overrides = true;
		} else {
			Class<?> subClazz = subclassImpl.getDeclaringClass();
			Class<?> baseClazz = baseImpl.getDeclaringClass();
			
			if (subclassImpl.getName().equals(baseImpl.getName())) {
				Class<?>[] subParams = subclassImpl.getParameterTypes();
				Class<?>[] baseParams = baseImpl.getParameterTypes();
				if (subParams.length == baseParams.length) {
					for (int i = 0; i < subParams.length; ++i) {
						if (!subParams[i].equals(baseParams[i])) {
							// The first mismatching parameter type settles the answer as false.
							return overrides;
						}
					}
					
					// isAssignableFrom is reflexive, so two methods from the same class with equal
					// signatures also count as an override.
					overrides = baseClazz.isAssignableFrom(subClazz);
				}
			}
		}
		
		return overrides;
	}

	/**
	 * Returns the first method holder that subImpl overrides, or null. Field holders in the list
	 * are skipped.
	 */
	private static FieldHolder overridesAny(Method subImpl, List<FieldHolder> others) {
		FieldHolder retVal = null;
		for (FieldHolder holder: others) {
			if (holder.isMethod) {
				if (isOverride(subImpl, holder.method)) {
					retVal = holder;
					break;
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns only this class's annotated fields, sorted by order. As a side effect, its annotated
	 * methods are appended to gatheredMethods or merged into the holders they override.
	 */
	private static ArrayList<FieldHolder> extractSortedFields(Class<?> clazz, ArrayList<FieldHolder> gatheredMethods) throws IQSerializationException {
		Field[] fields = clazz.getDeclaredFields();
		ArrayList<Field> selected = new ArrayList<Field>();
		ArrayList<FieldHolder> targetFields = new ArrayList<FieldHolder>();
		ArrayList<Method> selectedMethods = new ArrayList<Method>();
		
		// The counter restarts at 2000 on every call. Example: fields a (no order), b (order 5), c
		// (no order) get 2000, 5 and 2001 and sort as b, a, c. The next unordered method gets
		// 2002.
		int currentOrder = 2000;
		for (Field f : fields) {
			IQField iqf = f.getAnnotation(IQField.class);
			if (null != iqf) {
				FieldHolder fh = new FieldHolder();
				selected.add(f);
				
				fh.field = f;
				//An explicit order does not move the running counter
				if (iqf.order() != -1) {
					fh.order = iqf.order();
				} else {
					fh.order = currentOrder++;
				}
				
				// An empty annotation name falls back to the Java field name as the JSON key.
				fh.fName = "".equals(iqf.name()) ? f.getName() : iqf.name();
				// Void.class acts as the "not set" marker for containedElements.
				fh.containedElems = iqf.containedElements().equals(Void.class) ? null : iqf.containedElements(); 
				fh.defaultVal = iqf.defaultValue();
				fh.isNullable = iqf.nullable();
				fh.arraysFromMap = iqf.arrayFromDictionary();
				fh.discardIfExcept = iqf.discardIfParseException();
				
				if (Collection.class.isAssignableFrom(f.getType())) {
					if (null == fh.containedElems) {
						// This throws after the pre hook has already run on the instance, because
						// field extraction happens after that call.
						throw new IQSerializationException("You need to add the containedElements attribute to @IQField annotation for " + f.getName());
					}
					fh.isArray = true;
				} else {
					fh.isArray = false;
				}
				
				targetFields.add(fh);
			}
		}
		
		Field[] selectedFields = new Field[selected.size()];
		selected.toArray(selectedFields);
		// Access is granted to the whole batch at once so private fields can be set later.
		AccessibleObject.setAccessible(selectedFields, true);
		
		//Now lets extract the methods which are annotated by IQField annotation
		Method[] methods = clazz.getDeclaredMethods();

		for (Method m: methods) {
			IQField iqf = m.getAnnotation(IQField.class);
			if (null != iqf) {
				
				//Before anything, let's see if this is a re-write of any already annotated method. In which case
				//we'll only update the parameters, "order" and "nullable" in the already instantiated object.
				FieldHolder overriden = overridesAny(m, gatheredMethods);
				// An override keeps the existing holder and its base Method, replacing only the
				// parameters, order and nullable flag. An unordered override still consumes a
				// counter value.
				if (null == overriden) {
					// Not overriding, so let's proceed with setting it up.
					FieldHolder fh = new FieldHolder();
					
					fh.isMethod = true;
					fh.method = m;
					
					// Parameters are parsed here, so a badly annotated parameter fails before any
					// method is invoked.
					fh.methodFields = extractMethodParams(m);
					
					if (iqf.order() != -1) {
						fh.order = iqf.order();
					} else {
						fh.order = currentOrder++;
					}
					fh.isNullable = iqf.nullable();
					
					
					selectedMethods.add(m);
					// Methods go only into gatheredMethods, never into targetFields, so they run
					// after every class's fields.
					gatheredMethods.add(fh);
					
				} else {
					overriden.methodFields = extractMethodParams(m);
					
					if (iqf.order() != -1) {
						overriden.order = iqf.order();
					} else {
						overriden.order = currentOrder++;
					}
					overriden.isNullable = iqf.nullable();
				}
			}
		}

		Method[] freeMethods = new Method[selectedMethods.size()];
		selectedMethods.toArray(freeMethods);
		// Only newly gathered methods are made accessible; overriding methods are never invoked
		// through their own Method object.
		AccessibleObject.setAccessible(freeMethods, true);
		
		//The list needs to be sorted according to "order"
		
		Collections.sort(targetFields, new Comparator<FieldHolder>() {

			@Override
			public int compare(FieldHolder lhs, FieldHolder rhs) {
				return lhs.order - rhs.order;
			}
		});
		
		return targetFields;
	}

	private static ArrayList<FieldHolder> extractMethodParams(Method m) throws IQSerializationException {
		Class<?>[] clazzes = m.getParameterTypes();
		Annotation[][] annotations = m.getParameterAnnotations();
		
		ArrayList<FieldHolder> retVal = new ArrayList<FieldHolder>();
		for (int i = 0; i < clazzes.length; ++i) {
			IQField iqf = null; 
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof IQField) {
					iqf = (IQField) annotation;
					break;
				}
			}
			
			if (iqf == null) { throw new IQSerializationException(String.format("Parameters of method %s need to be annotated with @IQField too", m.getName())); }
			if ("".equals(iqf.name())) { throw new IQSerializationException(String.format("@IQField annotation in parameters of %s require mandatory \"name\" field informed", m.getName())); }
			
			FieldHolder fh = new FieldHolder();
			// Parameters are never treated as collections; extractDataForParam supports only
			// scalars, raw JSONObject or JSONArray, and annotated objects.
			fh.isArray = false;
			fh.isMethod = false;
			fh.paramType = clazzes[i];
			fh.fName = iqf.name();
			fh.defaultVal = iqf.defaultValue();
			fh.isNullable = iqf.nullable();
			fh.containedElems = iqf.containedElements().equals(Void.class) ? null : iqf.containedElements(); 
			fh.arraysFromMap = iqf.arrayFromDictionary();
			fh.discardIfExcept = iqf.discardIfParseException();
			
			retVal.add(fh);
		}
		
		return retVal;
	}

	private static class FieldHolder {
		public Field field;
		public Method method;
		public int order;
		public String fName;
		public String defaultVal;
		public Class<?> containedElems;
		public boolean isArray;
		public boolean isMethod;
		public boolean discardIfExcept;
		public boolean arraysFromMap;
		public boolean isNullable;
		/**Holds the list of fields contained in a method if it is a method*/
		public ArrayList<FieldHolder> methodFields;
		public Class<?> paramType;
	}
	
	/**
	 * The default helpers map null or an empty string to the type's zero value and otherwise parse
	 * the text. Bad text throws NumberFormatException.
	 */
	private static int defaultIntVal(String inString) {
		int def;
		if (null == inString || "".equals(inString)) {
			def = 0;
		} else {
			def = Integer.valueOf(inString);
		}
		return def;
	}
	
	private static double defaultDoubleVal(String inString) {
		double def;
		if (null == inString || "".equals(inString)) {
			def = 0;
		} else {
			def = Double.valueOf(inString);
		}
		return def;
	}
	
	private static boolean defaultBooleanVal(String inString) {
		boolean def;
		if (null == inString || "".equals(inString)) {
			def = false;
		} else {
			// Boolean.valueOf yields true only for "true", ignoring case; any other text gives
			// false.
			def = Boolean.valueOf(inString);
		}
		return def;
	}
	
	private static long defaultLongVal(String inString) {
		long def;
		if (null == inString || "".equals(inString)) {
			def = 0;
		} else {
			def = Long.valueOf(inString);
		}
		return def;
	}
	
	/**
	 * Dispatches on the field's declared type. Field.set unboxes the boxed result for primitive
	 * fields, so a boxed Integer field never receives null here; a missing key gives the default.
	 */
	private static Object extractFieldValue(FieldHolder f, JSONObject dictionary) throws IQSerializationException, JSONException, IllegalAccessException {
		Object retVal;
		Class<?> clazz = f.field.getType();
		if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
			int def = defaultIntVal(f.defaultVal);
			retVal = dictionary.optInt(f.fName, def);
		} else if (clazz.equals(double.class) || clazz.equals(Double.class)){
			double def = defaultDoubleVal(f.defaultVal);
			retVal = dictionary.optDouble(f.fName, def);
		} else if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)){
			boolean def = defaultBooleanVal(f.defaultVal);
			retVal = dictionary.optBoolean(f.fName, def);
		} else if (clazz.equals(String.class)) {
			// isNull is true both for a missing key and for a JSON null. A nullable field with an
			// empty default gets null; a non-nullable one gets the default text, possibly "".
			if (dictionary.isNull(f.fName)) {
				if (f.isNullable && "".equals(f.defaultVal)) {
					retVal = null;
				} else {
					retVal = f.defaultVal;
				}
			} else {
				retVal = dictionary.getString(f.fName);
			}
		} else if (clazz.equals(long.class) || clazz.equals(Long.class)) {
			long def = defaultLongVal(f.defaultVal);
			retVal = dictionary.optLong(f.fName, def);
		} else {
			// Any other field type must itself be an @IQSerialObject; otherwise the whole
			// deserialization fails.
			IQSerialObject serialObjAnn = clazz.getAnnotation(IQSerialObject.class);
			if (null == serialObjAnn) {
				throw new IQSerializationException("Unsuported class for deserializing: " + clazz);
			}
			// optJSONObject returns null when the value is missing or is not an object, so a
			// wrongly typed value is treated like an absent one.
			JSONObject subObj = dictionary.optJSONObject(f.fName);
			if (null == subObj) {
				retVal = null;
			} else {
				retVal = DSerializeInternal(clazz, subObj);
			}
			
			if (null == retVal) {
				// Only nested objects enforce nullability; numeric and boolean fields fall back to
				// defaults instead.
				if (!f.isNullable) {
					throw new IQSerializationException("This field cannot be null, and resulted in null deserialization: " + f.field.getName());
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Mirrors extractFieldValue but reads the type from paramType. It also passes JSONObject and
	 * JSONArray values through unconverted for methods that parse them themselves.
	 */
	private static Object extractDataForParam(FieldHolder fh, JSONObject dict) throws JSONException, IQSerializationException {
		Object retVal;
		Class<?> clazz = fh.paramType;
		if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
			int def = defaultIntVal(fh.defaultVal);
			retVal = dict.optInt(fh.fName, def);
		} else if (clazz.equals(double.class) || clazz.equals(Double.class)){
			double def = defaultDoubleVal(fh.defaultVal);
			retVal = dict.optDouble(fh.fName, def);
		} else if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)){
			boolean def = defaultBooleanVal(fh.defaultVal);
			retVal = dict.optBoolean(fh.fName, def);
		} else if (clazz.equals(String.class)) {
			if (dict.isNull(fh.fName)) {
				if (fh.isNullable && "".equals(fh.defaultVal)) {
					retVal = null;
				} else {
					retVal = fh.defaultVal;
				}
			} else {
				retVal = dict.getString(fh.fName);
			}
		} else if (clazz.equals(long.class) || clazz.equals(Long.class)) {
			long def = defaultLongVal(fh.defaultVal);
			retVal = dict.optLong(fh.fName, def);
		} else if (clazz.equals(JSONObject.class)) {
			JSONObject obj = dict.optJSONObject(fh.fName);
			if (null == obj && !fh.isNullable) {
				throw new IQSerializationException("This parameter cannot be null, and resulted in null deserialization: " + fh.fName);
			}
			retVal = obj;
		} else if (clazz.equals(JSONArray.class)) {
			JSONArray arr = dict.optJSONArray(fh.fName);
			if (null == arr && !fh.isNullable) {
				throw new IQSerializationException("This parameter cannot be null, and resulted in null deserialization: " + fh.fName);
			}
			retVal = arr;
		} else {
			IQSerialObject serialObjAnn = clazz.getAnnotation(IQSerialObject.class);
			if (null == serialObjAnn) {
				throw new IQSerializationException("Unsuported class for deserializing: " + clazz);
			}
			JSONObject subObj = dict.optJSONObject(fh.fName);
			if (null == subObj) {
				retVal = null;
			} else {
				retVal = DSerializeInternal(clazz, subObj);
			}
			
			if (null == retVal) {
				if (!fh.isNullable) {
					throw new IQSerializationException("This Parameter cannot be null, and resulted in null deserialization: " + fh.fName);
				}
			}
		}
		return retVal;
	}
	
	private static Object[] extractParamValues(ArrayList<FieldHolder> params, JSONObject dict) throws JSONException, IQSerializationException {
		Object[] retVal;
		// An empty list gives null, which Method.invoke accepts as no arguments for a
		// zero-parameter method.
		if (params.size() == 0) {
			retVal = null;
		} else {
			retVal = new Object[params.size()];
			for (int i = 0; i < params.size(); ++i) {
				FieldHolder current = params.get(i);
				retVal[i] = extractDataForParam(current, dict);
			}
		}
		return retVal;
	}
	
	@SuppressWarnings("unchecked")
	private static Object fillInArray(Class<?> collectionClazz, Class<?> elementClazz, JSONArray arr, boolean discardIfExcept) throws InstantiationException, IllegalAccessException, JSONException, IQSerializationException {
		// A field typed List, Collection or ArrayList gets a new ArrayList. Other types go through
		// newInstance, so a concrete class needs an accessible no-argument constructor, and an
		// interface such as Set fails with InstantiationException.
		Object retVal = collectionClazz.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>() : collectionClazz.newInstance();
		Collection<Object> col = (Collection<Object>)retVal;
		int sz = arr.length();
		
		// An empty array yields an empty collection without any element type check.
		for (int i = 0; i < sz; ++i) {
			if (elementClazz.equals(int.class) || elementClazz.equals(Integer.class)) {
				try {					
					col.add(arr.getInt(i));
				} catch (JSONException je) {
					// With discarding on, the bad element is skipped, so the collection can end up
					// shorter than the array.
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else if (elementClazz.equals(double.class) || elementClazz.equals(Double.class)){
				try {					
					col.add(arr.getDouble(i));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else if (elementClazz.equals(boolean.class) || elementClazz.equals(Boolean.class)){
				try {					
					col.add(arr.getBoolean(i));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else if (elementClazz.equals(String.class)){
				try {					
					col.add(arr.getString(i));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else if (elementClazz.equals(long.class) || elementClazz.equals(Long.class)) {
				try {					
					col.add(arr.getLong(i));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else {
				IQSerialObject serialObjAnn = elementClazz.getAnnotation(IQSerialObject.class);
				// An unsupported element class fails even when discarding is enabled.
				if (null == serialObjAnn) {
					throw new IQSerializationException("Unsuported class for deserializing: " + elementClazz);
				}
				try {					
					col.add(DSerializeInternal(elementClazz, arr.getJSONObject(i)));
				} catch (IQSerializationException iqe) {
					// DSerializeInternal wraps JSON errors inside nested objects, so discarding
					// also applies when the cause is a JSONException. Configuration and
					// nullability errors always propagate.
					if (!(iqe.getCause() instanceof JSONException) || !discardIfExcept) {
						throw iqe;
					}
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			}
		}
		return retVal;
	}

	@SuppressWarnings("unchecked")
	private static Object fillInArrayFromMap(Class<?> collectionClazz, Class<?> elementClazz, JSONObject map, boolean discardIfExcept) throws InstantiationException, IllegalAccessException, JSONException, IQSerializationException {
		Object retVal = collectionClazz.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>() : collectionClazz.newInstance();
		Collection<Object> col = (Collection<Object>)retVal;
		
		Iterator<String> it = map.keys();
		
		while (it.hasNext()) {
			String key = it.next();
			
			if (elementClazz.equals(int.class) || elementClazz.equals(Integer.class)) {
				try {					
					col.add(map.getInt(key));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else if (elementClazz.equals(double.class) || elementClazz.equals(Double.class)){
				try {					
					col.add(map.getDouble(key));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else if (elementClazz.equals(boolean.class) || elementClazz.equals(Boolean.class)){
				try {					
					col.add(map.getBoolean(key));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else if (elementClazz.equals(String.class)){
				try {					
					col.add(map.getString(key));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else if (elementClazz.equals(long.class) || elementClazz.equals(Long.class)) {
				try {					
					col.add(map.getLong(key));
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			} else {
				IQSerialObject serialObjAnn = elementClazz.getAnnotation(IQSerialObject.class);
				if (null == serialObjAnn) {
					throw new IQSerializationException("Unsuported class for deserializing: " + elementClazz);
				}
				try {					
					col.add(DSerializeInternal(elementClazz, map.getJSONObject(key)));
				} catch (IQSerializationException iqe) {
					// As in fillInArray, only wrapped JSON errors inside an element are eligible
					// for discarding.
					if (!(iqe.getCause() instanceof JSONException) || !discardIfExcept) {
						throw iqe;
					}
				} catch (JSONException je) {
					if (!discardIfExcept) {
						throw je;
					}
				}
			}
			
		}
		// Returns the collection as Object; the caller assigns it to the field by reflection.
		return retVal;
	}
	
}

/*
 * Finds a public method through reflection, by name and optionally by parameter types, and invokes
 * it on objects. compileWith binds the lookup to one class in advance. For instances of that class
 * or its subclasses, performOn uses the bound method; for anything else it falls back to a static
 * cache shared by all selectors, and only then searches the object's class. respondsOn fills the
 * same cache.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.debug.D;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Selector {
	public String def;
	/**
	 * Null means a match by name only, taking the first public method with that name; passing no
	 * types to the constructor gives an empty array instead, which selects the no-argument
	 * overload.
	 */
	public Class []paramDef;
	
	public Method compiledMethod = null;
	public Class compiledClass = null;
	
	public Selector(String aDef, Class ...aParamDef){
		def = aDef;
		paramDef = aParamDef;
	}
	
	public Selector compileWith(Class cls) {
		try{
			compiledMethod = null;
			compiledClass = null;
			if(paramDef != null){
				compiledMethod = cls.getMethod(def, paramDef);
			}
			else if(paramDef == null){
				for(Method method : cls.getMethods()){
					if(method.getName().equals(def)){
						compiledMethod = method;
						break;
					}
				}
			}
			compiledClass = cls;
			// The cache key is the simple class name followed by the method name, e.g. "Player" +
			// "jump" gives "Playerjump".
			cache.put(compiledClass.getSimpleName() + def, compiledMethod);
		}
		catch(Exception e){
			compiledMethod = null;
			compiledClass = null;
			D.fatal(e);
		}
		return this;
	}
	
	public boolean respondsOn(Object object){
		return respondsOn(object, paramDef);
	}
	
	public boolean respondsOn(Object object, Class ...aParamDef){
		Method method = null;
		
		// A cached null counts as a miss, so the method is searched for again.
		if(cache.containsKey(object.getClass().getSimpleName() + def)){
			method = cache.get(object.getClass().getSimpleName() + def);
		}

		if(method == null){
			try{
				if(aParamDef != null && aParamDef.length != 0){
					method = object.getClass().getMethod(def, aParamDef);
				}
				else if(aParamDef == null || aParamDef.length != 0){
					for(Method methodCheck : object.getClass().getMethods()){
						if(methodCheck.getName().equals(def)){
							method = methodCheck;
							break;
						}
					}
				}
				else if(aParamDef.length == 0){
					method = object.getClass().getMethod(def);
				}
			}
			catch(Exception e){
				method = null;
			}
		}
		
		// The result is stored even when it is null.
		cache.put(object.getClass().getSimpleName() + def, method);
		return method != null;
	}
	
	public Object performOn(Object object, Object ...paramInstances){
		Method method = null;
		String cacheKey = object.getClass().getSimpleName() + def;
		
		// The compiled binding takes precedence over the cache whenever the object's class is the
		// compiled class or a subclass of it.
		if(compiledClass != null && compiledClass.isAssignableFrom(object.getClass())){
			method = compiledMethod;
		}
		
		try{
			if(method == null){
				if(cache.get(cacheKey) != null)
					method = cache.get(cacheKey);
				else{
					if(paramDef == null){
						for(Method methodCheck : object.getClass().getMethods()){
							if(methodCheck.getName().equals(def)){
								method = methodCheck;
								break;
							}
						}
					}
					else
						method = object.getClass().getMethod(def, paramDef);
				}
			}
		
			if(method == null){
				throw new Exception("Method not found");
			}
			
			if(!cache.containsKey(cacheKey)){
				cache.put(cacheKey, method);
			}
			
			return method.invoke(object, paramInstances);
		}
		catch(Exception e){
			D.error("Selector Exception: %s", compiledClass);
			D.error("Selector Exception: %s", compiledMethod);
			D.error("Selector Exception: %s", object);
			D.error("Selector Exception: %s", paramInstances);
			D.fatal(e);
		}
		return null;
	}
	
	public static Map<String, Method> cache = new HashMap<String, Method>();
}

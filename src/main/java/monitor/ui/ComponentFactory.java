package monitor.ui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/** This class is used to bookkeep all registered components
 */
public class ComponentFactory {
	public ComponentFactory() {
		componentMap = new HashMap<String, Component>();
		componentCreateMap = new HashMap<String, ComponentCreateInfo>();
	}
	
	/** Gets an instance of a component by name. The instance of a component is guarenteed
	 * to be unique for the given name. Thus if a component is requested twice, and is
	 * the same component, the instance returned will be the same object.
	 * @param id The name of the component.
	 * @return The component that was requested, or null if it is not registered.
	 */
	public Component getComponent(String id) {
		// A name without '#' refers to instance 1, so "x" and "x#1" share one cached component.
		if (id.lastIndexOf('#') == -1)
			id = id + "#1";
		
		Component comp = componentMap.get(id);
		
		if (comp != null)
			return comp;
		
		// Everything before the last '#' is the registered name; the part after it only separates
		// instances.
		String componentName = id.substring(0, id.lastIndexOf('#'));
		ComponentCreateInfo createInfo = componentCreateMap.get(componentName);
		
		if (createInfo == null)
			return null;
		
		try {
			// The unique id is always passed as the first constructor argument, ahead of the
			// registered parameters.
			Object[] constructorParams = new Object[createInfo.constructorParams.length + 1];
			
			constructorParams[0] = id;
			
			for (int i = 0; i < createInfo.constructorParams.length; i++)
				constructorParams[i + 1] = createInfo.constructorParams[i];
			
			comp = (Component)createInfo.constructor.newInstance(constructorParams);
		} catch (Exception e) {
			// Reflection failures are wrapped unchecked and nothing is cached, so a later call
			// retries construction.
			throw new RuntimeException("Error instantiating component.", e);
		}
		componentMap.put(id, comp);
		
		return comp;
	}
	
	/** Registers a new component with creation info.
	 * @param name The name of the component, not containing the doc id.
	 * @param constructor The constructor for the component. The first argument
	 * must be a String that will be the unique ID of the component.
	 * @param constructorParams The rest of the constructor parameters.
	 */
	public void registerComponent(String name, Constructor constructor, Object... constructorParams) {
		// Registering the same name again replaces the creation info, but instances already cached
		// are kept.
		componentCreateMap.put(name, new ComponentCreateInfo(constructor, constructorParams));
	}
	
	private static class ComponentCreateInfo {
		public ComponentCreateInfo(Constructor constructor, Object... constructorParams) {
			this.constructor = constructor;
			this.constructorParams = constructorParams;
		}
		
		public final Constructor constructor;
		public final Object[] constructorParams;
	}
	
	private Map<String, Component> componentMap;
	private Map<String, ComponentCreateInfo> componentCreateMap;
}

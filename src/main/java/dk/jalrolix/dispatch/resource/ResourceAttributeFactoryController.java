/*
 * Registry shared by attribute factories, mapping each resource class to its factory and to a
 * mapper function. ResourceAttributeFactory uses getFactoryTypes to find a source class by name,
 * then getFactory and getMapper to wrap the other factory's attribute. Lookups for unregistered
 * classes return null, and registering a class again replaces the earlier entry.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ResourceAttributeFactoryController {
  
  protected Map<Class<? extends AbstractResource>, ResourceAttributeFactory<?>> factories = new HashMap<>();
  protected Map<Class<? extends AbstractResource>, Function<?, ?>> mappers = new HashMap<>();
  
  public <T extends AbstractResource> ResourceAttributeFactory<T> getFactory(Class<T> resourceClass) {
    return (ResourceAttributeFactory<T>) factories.get(resourceClass);
  }

  public <T extends AbstractResource>  Function<T, ?> getMapper(Class<T> resourceClass) {
    return (Function<T, ?>) mappers.get(resourceClass);
  }

  public <T extends AbstractResource> void registerFactory(Class<T> resourceClass, ResourceAttributeFactory<T> factory) {
    factories.put(resourceClass, factory);
  }

  public <T extends AbstractResource>  void registerBySource(Class<T> resourceClass, Function<T, ?> mapper) {
    mappers.put(resourceClass, mapper);
  }

  public Set<Class<? extends AbstractResource>> getFactoryTypes() {
    return factories.keySet();
  }

}

/*
 * Builds the list of components to register, in the registrar's order. A component whose i() value
 * is null is added unchanged. Any other component is passed through r() with a lambda that runs
 * h().a(container) between c_2.b(name) and c_2.a().
 */
package s9;

import D8.i_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

public class b_2 implements i_2 {
    @Override
    public List a(ComponentRegistrar registrar) {
        List componentsToRegister = new ArrayList();

        for(final D8.c_2 component : registrar.getComponents()) {
            final String name = component.i();
            D8.c_2 wrappedComponent;
            if (name != null) {
                wrappedComponent = component.r(container -> {
                    try {
                        c_2.b(name);
                        Object instance = component.h().a(container);
                        return instance;
                    } finally {
                        // Because this is in finally, c_2.a() runs even when h().a throws, so
                        // every c_2.b call is matched by one c_2.a call.
                        c_2.a();
                    }
                });
            } else {
                wrappedComponent = component;
            }

            componentsToRegister.add(wrappedComponent);
        }

        return componentsToRegister;
    }
}

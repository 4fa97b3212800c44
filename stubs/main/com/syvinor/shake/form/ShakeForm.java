// Stands in for the bug-report SDK's runtime: the report form, a list of components.
package com.syvinor.shake.form;

import java.util.ArrayList;
import java.util.List;

public class ShakeForm {

    private final List<Object> components;

    public ShakeForm(List<Object> components) {
        this.components = new ArrayList<>(components);
    }

    public List<Object> getComponents() {
        return components;
    }
}

/*
 * Orders package elements so that each element whose limit is bound to another element's value
 * comes after that other element. resolve walks the elements in order. For each one it finds the
 * variable with the same address, follows its min or max binding to the element at the bound
 * address, and adds that element first, recursing through chains of bindings. Results are
 * collected without duplicates in one list that every call adds to.
 */
package app.elevator.export;

import android.text.TextUtils;

import com.garrilin.mnk.model.PackageElement;
import com.garrilin.mnk.model.parameter.Variable;

import java.util.ArrayList;
import java.util.List;

public class BindingResolver {

    /**
     * Holds the ordered output. The contains check keeps each element once, and nothing clears the
     * list, so one instance serves one resolve call.
     */
    private final List result = new ArrayList<>();
    String minBinding;
    String maxBinding;
    private List elements;
    private List variables;

    private void addResult(PackageElement element) {
        if (result.contains(element)) {
            return;
        }
        result.add(element);
    }

    /**
     * The element's bindings are resolved before the element itself is added, which places the
     * elements it is bound to earlier in the list.
     */
    private void resolveAndAdd(PackageElement element, PackageElement source) {
        resolveBindings(element, source);
        addResult(element);
    }

    private void resolveBindings(PackageElement element, PackageElement source) {
        minBinding = null;
        maxBinding = null;
        // Only the first variable with a matching address is used, and a min binding is taken in
        // preference to a max binding.
        for (int i = 0; i < variables.size(); i++) {
            if (element.address == ((Variable) variables.get(i)).getAddress()) {
                if (((Variable) variables.get(i)).getIsMinBinded()) {
                    minBinding = ((Variable) variables.get(i)).getMinimumValue();
                } else if (((Variable) variables.get(i)).getIsMaxBinded()) {
                    maxBinding = ((Variable) variables.get(i)).getMaximumValue();
                }
                break;
            }
        }
        // An element with neither binding needs no further lookup; the caller adds it directly.
        if (TextUtils.isEmpty(minBinding) && TextUtils.isEmpty(maxBinding)) {
            return;
        }
        for (int i = 0; i < elements.size(); i++) {
            // Binding strings are parsed as decimal addresses and matched against each element's
            // address.
            if (minBinding != null && ((PackageElement) elements.get(i)).address == Integer.parseInt(minBinding)) {
                // source is the element whose binding led here. When this binding points back at
                // it, that element is added and the walk stops, which ends a two-element cycle.
                if (source != null && Integer.parseInt(minBinding) == source.address) {
                    addResult((PackageElement) elements.get(i));
                    return;
                }
                resolveAndAdd((PackageElement) elements.get(i), element);
                addResult((PackageElement) elements.get(i));
            }
            if (maxBinding != null && ((PackageElement) elements.get(i)).address == Integer.parseInt(maxBinding)) {
                if (source != null && Integer.parseInt(maxBinding) == source.address) {
                    addResult((PackageElement) elements.get(i));
                    return;
                }
                resolveAndAdd((PackageElement) elements.get(i), element);
                addResult((PackageElement) elements.get(i));
            }
        }
    }

    // Orders the elements so that those a limit is bound to are placed before the element bound to them
    public List resolve(List elementList, List variableList) {
        this.elements = elementList;
        this.variables = variableList;
        // For example, with A at address 10 min-bound to "20" and B at address 20 unbound,
        // resolving A first adds B and then A, giving [B, A]. Reaching B later adds nothing.
        for (int i = 0; i < elements.size(); i++) {
            resolveAndAdd((PackageElement) elements.get(i), null);
        }
        return result;
    }
}

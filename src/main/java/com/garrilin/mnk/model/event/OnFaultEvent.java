/*
 * Bundles FaultDesc entries into one object held in the public faults field, built from a list,
 * from a single fault or from nothing.
 */
package com.garrilin.mnk.model.event;

import com.garrilin.mnk.model.FaultDesc;

import java.util.ArrayList;
import java.util.List;

public class OnFaultEvent
{
    public List<FaultDesc> faults;

    public OnFaultEvent()
    {

    }

    /**
     * The given list is stored as is, not copied.
     */
    public OnFaultEvent(List<FaultDesc> faults)
    {
        this.faults = faults;
    }

    public OnFaultEvent(FaultDesc fault)
    {
        // A null fault leaves faults null rather than empty, as the no-argument constructor does,
        // so readers must test for null.
        if (fault == null)
        {
            return;
        }
        List<FaultDesc> faults = new ArrayList<>();
        faults.add(fault);
        this.faults = faults;
    }
}

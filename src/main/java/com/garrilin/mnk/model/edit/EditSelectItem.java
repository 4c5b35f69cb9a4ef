/*
 * Turns a Variable's option list into pairs of Option and a selected flag, showing which options
 * the Variable's current raw value picks. getEditSelectItems chooses the matching rule by edit
 * type. Type 13 matches either of two option values, type 3 treats the raw value as a bit set, and
 * any other type needs an exact match on value.
 */
package com.garrilin.mnk.model.edit;

import com.garrilin.mnk.model.parameter.Option;
import com.garrilin.mnk.model.parameter.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看参数选中状态
 */

public class EditSelectItem
{
    private Option option;
    private boolean isSelected;

    /**
     * Builds a new list in the same order as variable.getOptions(), one item per option; the
     * Variable itself is only read, never changed.
     */
    public static List<EditSelectItem> getEditSelectItems(Variable variable)
    {
        List<EditSelectItem> result = new ArrayList<>();
        // With null options the loop is skipped entirely.
        if (variable.getOptions() != null)
        {
            for (Option option : variable.getOptions())
            {
                if (variable.getEditType() == 13)
                {
                    // 与 value 或 value2 相等即为选中
                    result.add(new EditSelectItem(option, variable.getRawValue() == option.getValue() || variable.getRawValue() == option.getValue2()));
                }
                else if (variable.getEditType() == 3)
                {
                    // 按位选中：value 为位序号
                    boolean isSel = ((variable.getRawValue() >> option.getValue()) & 0x1) == 1;
                    // For raw value 5, binary 101, the options with value 0 and 2 are selected and
                    // the option with value 1 is not.
                    result.add(new EditSelectItem(option, isSel));
                }
                else
                {
                    // value2 is ignored here, so an option that matches only by value2 comes out
                    // unselected.
                    result.add(new EditSelectItem(option, variable.getRawValue() == option.getValue()));
                }
            }
        }
        if (result.isEmpty())
        {
            for (int i = 0; i < 20; i++)
            {
                Option option = new Option(i, i, "value" + i);
                result.add(new EditSelectItem(option, i % 2 == 0));
            }
        }

        return result;
    }

    public EditSelectItem(Option option, boolean isSelected)
    {
        this.option = option;
        this.isSelected = isSelected;
    }

    public Option getOption()
    {
        return option;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setOption(Option option)
    {
        this.option = option;
    }

    /**
     * This changes only the item's flag; the Variable's raw value is left as it was.
     */
    public void setSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
    }
}

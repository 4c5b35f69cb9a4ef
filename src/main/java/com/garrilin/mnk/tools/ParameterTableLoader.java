/*
 * Reads a parameter table from a bundled JSON asset with Jackson and reshapes it for one access
 * level and a set of function-switch bytes. loadTable parses the asset, and prepareTable then does
 * most of the work. It applies enabled function switches by swapping variable IDs at shared
 * addresses, sets read and write rights from each variable's privilege string, and drops deleted
 * and empty entries. It also sorts resource lists and fills in unit text, value ranges, raw
 * defaults and option lists. pruneUnreadable then removes the variables and groups the level
 * cannot read, so it must run after prepareTable, whose readable flags it depends on. The table is
 * changed in place and returned.
 */
package com.garrilin.mnk.tools;

import android.content.Context;
import android.util.ArrayMap;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.constants.EditorType;
import com.garrilin.mnk.constants.PortValueType;
import com.garrilin.mnk.model.parameter.Address;
import com.garrilin.mnk.model.parameter.Charrepo;
import com.garrilin.mnk.model.parameter.Dict;
import com.garrilin.mnk.model.parameter.Editor;
import com.garrilin.mnk.model.parameter.Group;
import com.garrilin.mnk.model.parameter.Info;
import com.garrilin.mnk.model.parameter.Item;
import com.garrilin.mnk.model.parameter.Level;
import com.garrilin.mnk.model.parameter.Option;
import com.garrilin.mnk.model.parameter.ParameterRelation;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.model.parameter.Port;
import com.garrilin.mnk.model.parameter.Solution;
import com.garrilin.mnk.model.parameter.Unit;
import com.garrilin.mnk.model.parameter.VarEditorRelation;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.smart.utils.LogModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers: loadTable is the entry point, and the two private passes share
 * nothing except the table they both modify.
 */
public abstract class ParameterTableLoader {
    /**
     * Operation code that marks a table entry as deleted; every list in prepareTable compares
     * getOperation() with Delete's value 3 to drop such entries.
     */
    private enum Operator {
        Delete(3);
        private final int value;

        Operator(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Modification codes; only Immutable (3) is checked, and it forces a variable to read-only
     * whatever its privilege string grants.
     */
    private enum ModifiedType {
        ReadTime(1), Stop(2), Immutable(3);
        private final int value;

        ModifiedType(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Bit set of privilege numbers read from a comma-separated string, where number n sets bit
     * n-1; odd numbers carry read tiers and even numbers carry write tiers.
     */
    private static class PrivilegeSet {

        /**
         * Bit n-1 is set when privilege n was listed.
         */
        private int bits;

        /**
         * Example: "1,3,4" sets bits 0, 2 and 3, giving 0b1101. Null or empty input yields an
         * empty set, so both tiers come out 0. If anything in the loop throws, a fixed fallback
         * mask replaces whatever had been built.
         */
        static PrivilegeSet parse(String value) {
            PrivilegeSet set = new PrivilegeSet();
            set.bits = 0;
            if (StringUtils.isEmpty(value)) return set;
            try {
                for (String intValue : value.split(",")) {
                    // Shift binds more loosely than subtraction, so this is 1 << (n - 1), not (1
                    // << n) - 1.
                    set.bits = set.bits | 1 << NumberUtils2.parseIntSafe(intValue) - 1;
                }
            } catch (Exception e) {
                set.bits = 0x0F;
            }
            return set;
        }

        /**
         * Tests bit level-1, again relying on the subtraction happening before the shift.
         */
        boolean hasLevel(int level) {
            return (bits >> level - 1 & 1) == 1;
        }

        /**
         * Highest read tier present: privileges 7, 5, 3 and 1 map to tiers 4, 3, 2 and 1, checked
         * from the top so the largest wins; "1,3,4" gives 2.
         */
        int readLevel() {
            if (hasLevel(7)) {
                return 4;
            } else if (hasLevel(5)) {
                return 3;
            } else if (hasLevel(3)) {
                return 2;
            } else if (hasLevel(1)) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Same scheme for writing with the even privileges 8, 6, 4 and 2; for "1,3,4", privilege 4
         * gives tier 2.
         */
        int writeLevel() {
            if (hasLevel(8)) {
                return 4;
            } else if (hasLevel(6)) {
                return 3;
            } else if (hasLevel(4)) {
                return 2;
            } else if (hasLevel(2)) {
                return 1;
            } else {
                return 0;
            }
        }


    }

    /**
     * Final pass after prepareTable. It drops variables whose readable flag is false, then drops
     * groups that are unreadable, have no relation, or list no surviving variable. Both loops walk
     * backwards so that removing by index never skips the next element.
     */
    private static void pruneUnreadable(ParameterTable parameterTable) {
        final List<Variable> visibleVariables = parameterTable.getParameter().getVariables();
        // Only readable variables enter this map, so a relation ID that misses here counts as
        // unreadable.
        Map<String, Variable> dict = new HashMap<>();
        for (int i = visibleVariables.size() - 1; i >= 0; i--) {
            Variable variable = visibleVariables.get(i);
            if (variable.isReadable()) {
                dict.put(variable.getID(), variable);
            } else {
                visibleVariables.remove(i);
            }
        }
        // A later relation with the same group ID replaces an earlier one.
        Map<String, List<String>> groupWithVar = new ArrayMap<>();
        for (ParameterRelation relation : parameterTable.getParameter().getRelations()) {
            groupWithVar.put(relation.getGroupID(), relation.getVariables());
        }
        final List<Group> visibleGroups = parameterTable.getParameter().getGroups();
        for (int i = visibleGroups.size() - 1; i >= 0; i--) {
            Group group = visibleGroups.get(i);
            if (!group.isReadable()) {
                visibleGroups.remove(i);
                continue;
            }
            List<String> varIds = groupWithVar.get(group.getID());
            if (varIds == null) {
                visibleGroups.remove(i);
                continue;
            }
            boolean hasReadableVar = false;
            for (String varId : varIds) {
                Variable variable = dict.get(varId);
                // The flag is overwritten for each ID and the loop stops at the first hit, so it
                // ends true exactly when at least one listed variable is readable.
                hasReadableVar = (variable != null) && variable.isReadable();
                if (hasReadableVar) {
                    break;
                }
            }
            if (!hasReadableVar) {
                visibleGroups.remove(i);
            }
        }
    }

    /**
     * Parses the asset and runs prepareTable and then pruneUnreadable on the result. An
     * IOException from opening or parsing is logged twice and null is returned, so callers must
     * handle null.
     */
    public static ParameterTable loadTable(Context context, String resourceName, int level, byte[] funcSwitches) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            InputStream inputStream = context.getAssets().open("param_V10.01.json");
            ParameterTable parameterTable = mapper.readValue(inputStream, ParameterTable.class);
            prepareTable(parameterTable, level, funcSwitches);
            pruneUnreadable(parameterTable);
            return parameterTable;
        } catch (IOException e) {
            LogUtils.e(e);
            LogModel.printLog("YT**ParameterTableLoader", e);
        }
        return null;
    }

    /**
     * Core pass over the freshly parsed table; its stages run in the order commented below, and
     * later stages rely on the lists that earlier stages have already filtered and sorted.
     */
    private static void prepareTable(ParameterTable parameterTable, int level, byte[] funcSwitches) {
        // With no switch bytes, an all-zero 40-byte array is used, so no function-switch group
        // counts as enabled.
        if (funcSwitches == null) {
            funcSwitches = new byte[40];
        }
        // variableDict maps current IDs to variables and is kept in step with the swaps and hiding
        // below; variableAddressDict collects every variable that shares a device address.
        Map<String, Variable> variableDict = new HashMap<>();
        Map<Long, List<Variable>> variableAddressDict = new HashMap<>();
        List<Variable> variables = parameterTable.getParameter().getVariables();
        for (Variable variable : variables) {
            variable.setInstruction("");
            variableDict.put(variable.getID(), variable);
            if (!variableAddressDict.containsKey(variable.getAddress())) {
                variableAddressDict.put(variable.getAddress(), new ArrayList<Variable>());
            }
            variableAddressDict.get(variable.getAddress()).add(variable);
        }
        // One relation per group ID; for duplicate IDs the last one wins.
        Map<String, ParameterRelation> groupDict = new HashMap<>();
        for (ParameterRelation relation : parameterTable.getParameter().getRelations()) {
            groupDict.put(relation.getGroupID(), relation);
        }
        List<Group> groups = parameterTable.getParameter().getGroups();
        for (Group group : groups) {
            // Only non-deleted function-switch groups can swap IDs; ordinary groups are handled
            // further down.
            if (group.getOperation() == Operator.Delete.getValue() || !group.getFuncSwitch()) continue;
            // The switch value is a bit position across the byte array: 19 selects byte 2, bit 3.
            // A byte index past the array end counts as disabled.
            int i = (int) (group.getFuncSwitchValue() / 8);
            int i2 = (int) (group.getFuncSwitchValue() % 8);
            if ((i < funcSwitches.length) && (funcSwitches[i] >> i2 & 1) == 1) {
                ParameterRelation relation = groupDict.get(group.getID());
                if (relation == null) {
                    continue;
                }
                // Relation IDs with no matching variable are skipped.
                List<Variable> varIds = new ArrayList<>();
                for (String varId : relation.getVariables()) {
                    if (!variableDict.containsKey(varId)) {
                        continue;
                    }
                    varIds.add(variableDict.get(varId));
                }
                // An enabled function switch lets its variables take the IDs of the others at the same address
                for (Variable var : varIds) {
                    List<Variable> addrPointers = variableAddressDict.get(var.getAddress());
                    if (addrPointers == null) {
                        continue;
                    }
                    // Example: an ordinary group lists ID A at address X, and a switch group lists
                    // B at X. Once the switch is enabled, B takes ID A, A takes B's ID and is
                    // hidden, so the ordinary group later shows B where A was. With more than two
                    // variables at one address, repeated swaps pass the IDs along in list order.
                    for (Variable pointer : addrPointers) {
                        if (pointer.getID().equals(var.getID())) {
                            continue;
                        }
                        String key = var.getID();
                        var.setID(pointer.getID());
                        pointer.setID(key);
                        // Both IDs are put again so the map follows the swap; each key now points
                        // at the object that holds that ID.
                        variableDict.put(var.getID(), var);
                        variableDict.put(pointer.getID(), pointer);
                        pointer.setIsVisible(false);
                    }
                }
            }
        }
        // Rights pass. Precision 0 becomes 1 here, before any later stage divides by precision.
        for (Variable variable : variables) {
            if (variable.getPrecision() == 0) {
                variable.setPrecision(1);
            }
            PrivilegeSet privilegeSet;
            // Only visible, non-deleted variables with a nonzero address get rights from their
            // privilege. Example: privilege "1,3,4" gives read and write at level 2 and neither at
            // level 3.
            if (variable.getIsVisible() && variable.getOperation() != Operator.Delete.getValue() && variable.getAddress() != 0) {
                privilegeSet = PrivilegeSet.parse(variable.getPrivilege());
                // A lower level number means more access: a variable is readable when the level is
                // at most its read tier.
                variable.setReadable(level <= privilegeSet.readLevel());
                if (variable.getModifiedType() == ModifiedType.Immutable.getValue()) {
                    variable.setWriteable(false);
                    // The continue skips setWriteable below, leaving writing off.
                    continue;
                }
                variable.setWriteable(level <= privilegeSet.writeLevel());
            } else {
                // Hidden variables, including those hidden by a swap, deleted ones and those at
                // address 0 lose both rights and leave variableDict, so no relation can pick them
                // up. Variables refused only by level stay in the map until pruneUnreadable
                // removes them.
                variable.setReadable(false);
                variable.setWriteable(false);
                variableDict.remove(variable.getID());
            }
        }
        Map<String, Group> visibleGroups = new HashMap<>();
        List<Group> visibleGroupList = parameterTable.getParameter().getGroups();
        // Backward walk that drops deleted groups, every function-switch group (whose variables
        // act only through swaps), groups without a relation, and groups none of whose IDs remain
        // in variableDict.
        for (int i = visibleGroupList.size() - 1; i >= 0; i--) {
            Group group = visibleGroupList.get(i);
            if (group.getOperation() == Operator.Delete.getValue() || group.getFuncSwitch()) {
                visibleGroupList.remove(i);
                continue;
            }
            ParameterRelation relation = groupDict.get(group.getID());
            if (relation == null) {
                visibleGroupList.remove(i);
                continue;
            }
            boolean visible = false;
            for (String varId : relation.getVariables()) {
                visible = variableDict.containsKey(varId);
                if (visible) {
                    break;
                }
            }
            if (!visible) {
                visibleGroupList.remove(i);
                continue;
            }
            // Survivors are marked visible and readable here; pruneUnreadable later judges them by
            // their variables, not by any privilege of their own.
            group.setIsVisible(true);
            group.setReadable(true);
            visibleGroups.put(group.getID(), group);
        }
        // Groups and variables are rebuilt in relation order, not in the original group order. A
        // variable listed in several surviving relations is added once per relation.
        List<Group> visibleGroupList2 = new ArrayList<>();
        List<Variable> visibleVariables = new ArrayList<>();
        for (ParameterRelation relation : parameterTable.getParameter().getRelations()) {
            Group group = visibleGroups.get(relation.getGroupID());
            if (group == null) {
                continue;
            }
            visibleGroupList2.add(group);
            for (String varId : relation.getVariables()) {
                Variable variable = variableDict.get(varId);
                if (variable == null) {
                    continue;
                }
                visibleVariables.add(variable);
            }
        }
        parameterTable.getParameter().setGroups(visibleGroupList2);
        parameterTable.getParameter().setVariables(visibleVariables);
        // The same backward removal of deleted entries is repeated for editors, every fault list
        // and every resource list.
        List<Editor> editors = parameterTable.getParameter().getEditors();
        for (int i = editors.size() - 1; i >= 0; i--) {
            Editor editor = editors.get(i);
            if (editor.getOperation() == Operator.Delete.getValue()) {
                editors.remove(i);
            }
        }
        List<Address> faultAddresses = parameterTable.getFault().getAddress();
        for (int i = faultAddresses.size() - 1; i >= 0; i--) {
            Address address = faultAddresses.get(i);
            if (address.getOperation() == Operator.Delete.getValue()) {
                faultAddresses.remove(i);
            }
        }
        List<Info> faultInfos = parameterTable.getFault().getInfos();
        for (int i = faultInfos.size() - 1; i >= 0; i--) {
            Info info = faultInfos.get(i);
            if (info.getOperation() == Operator.Delete.getValue()) {
                faultInfos.remove(i);
            }
        }
        List<Solution> solutions = parameterTable.getFault().getSolutions();
        for (int i = solutions.size() - 1; i >= 0; i--) {
            Solution solution = solutions.get(i);
            if (solution.getOperation() == Operator.Delete.getValue()) {
                solutions.remove(i);
            }
        }
        List<Level> faultLevels = parameterTable.getFault().getLevels();
        for (int i = faultLevels.size() - 1; i >= 0; i--) {
            Level faultLevel = faultLevels.get(i);
            if (faultLevel.getOperation() == Operator.Delete.getValue()) {
                faultLevels.remove(i);
            }
        }
        List<Unit> units = parameterTable.getResource().getUnit();
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = units.get(i);
            if (unit.getOperation() == Operator.Delete.getValue()) {
                units.remove(i);
            }
        }
        List<Charrepo> charrepoList = parameterTable.getResource().getCharrepo();
        for (int i = charrepoList.size() - 1; i >= 0; i--) {
            Charrepo charrepo = charrepoList.get(i);
            if (charrepo.getOperation() == Operator.Delete.getValue()) {
                charrepoList.remove(i);
            }
        }
        List<Dict> dictList = parameterTable.getResource().getDict();
        for (int i = dictList.size() - 1; i >= 0; i--) {
            Dict dict = dictList.get(i);
            if (dict.getOperation() == Operator.Delete.getValue()) {
                dictList.remove(i);
            } else {
                // Inside the dictionaries that are kept, deleted items are removed as well.
                List<Charrepo> dictItems = dict.getItems();
                for (int j = dictItems.size() - 1; j >= 0; j--) {
                    Charrepo charrepo = dictItems.get(j);
                    if (charrepo.getOperation() == Operator.Delete.getValue()) {
                        dictItems.remove(j);
                    }
                }
            }
        }
        // Port items are sorted ascending by open value, so port options built later come out in
        // that order.
        for (Port port : parameterTable.getResource().getPort()) {
            Collections.sort(port.getItems(), new Comparator<Item>() {
                @Override
                public int compare(Item o1, Item o2) {
                    return (int) (o1.getOpen() - o2.getOpen());
                }
            });
        }
        // Dictionary items are sorted ascending by value, which sets the order of drop-down
        // options.
        for (Dict dict : parameterTable.getResource().getDict()) {
            Collections.sort(dict.getItems(), new Comparator<Charrepo>() {
                @Override
                public int compare(Charrepo o1, Charrepo o2) {
                    return (int) (o1.getValue() - o2.getValue());
                }
            });
        }
        Map<String, Unit> unitDict = new HashMap<>();
        for (Unit unit : parameterTable.getResource().getUnit()) {
            unitDict.put(unit.getID(), unit);
        }
        for (Variable var : parameterTable.getParameter().getVariables()) {
            // A unit string of 16 or more characters is treated as a unit ID and replaced by that
            // unit's value; shorter strings and unmatched IDs stay as they are.
            if (var.getUnit() == null || var.getUnit().length() < 16) {
                continue;
            }
            Unit u = unitDict.get(var.getUnit());
            if (u == null) {
                continue;
            }
            var.setUnit(u.getValue());
        }
        // Floor bounds come from the sorted top-level charrepo values; both stay 0 when the list
        // is empty.
        long maxFloor = 0;
        long minFloor = 0;
        List<Charrepo> floorCharrepos = parameterTable.getResource().getCharrepo();
        if (ObjectUtils.isNotEmpty(floorCharrepos)) {
            // Sorting in place also reorders the table's own charrepo list.
            Collections.sort(floorCharrepos, new Comparator<Charrepo>() {
                @Override
                public int compare(Charrepo o1, Charrepo o2) {
                    return (int) (o1.getValue() - o2.getValue());
                }
            });
            maxFloor = floorCharrepos.get(floorCharrepos.size() - 1).getValue();
            minFloor = floorCharrepos.get(0).getValue();
        }
        for (Variable var : parameterTable.getParameter().getVariables()) {
            EditorType editType = EditorType.parse(var.getEditType());
            // Only general editors keep their min and max binding flags.
            if (editType != EditorType.general) {
                var.setIsMaxBinded(false);
                var.setIsMinBinded(false);
            }
            // Floor ranges repeat the bound in hundreds and units: a minimum of 1 and a maximum of
            // 30 give 101 to 3030.
            if (editType == EditorType.floor) {
                var.setMinimumValue(String.valueOf(minFloor * 100 + minFloor));
                var.setMaximumValue(String.valueOf(maxFloor * 100 + maxFloor));
                continue;
            }
            // highFloor puts its floor number in the hundreds and the charrepo bound in the units:
            // highShowFloorMin 2 with minFloor 1 gives 201. No continue is needed because the
            // later checks cannot match.
            if (editType == EditorType.highFloor) {
                var.setMinimumValue(String.valueOf(var.getHighShowFloorMin() * 100 + minFloor));
                var.setMaximumValue(String.valueOf(var.getHighShowFloorMax() * 100 + maxFloor));
            }
            // Time ranges use HHMM (0000 to 2359) and month-day ranges use MMDD (0000 to 1231),
            // and they are filled only when empty.
            if (editType == EditorType.hourMinute) {
                if (StringUtils.isEmpty(var.getMaximumValue())) var.setMaximumValue("2359");
                if (StringUtils.isEmpty(var.getMinimumValue())) var.setMinimumValue("0000");
            }
            if (editType == EditorType.monthDay) {
                if (StringUtils.isEmpty(var.getMaximumValue())) var.setMaximumValue("1231");
                if (StringUtils.isEmpty(var.getMinimumValue())) var.setMinimumValue("0000");
            }
        }
        // Lookup maps for the default and option passes. portItemDict and charrepoDict merge items
        // from all ports and all dictionaries, so an item ID from any of them resolves; on
        // duplicate IDs the last one wins.
        Map<String, Editor> editorsById = new HashMap<>();
        for (Editor e : parameterTable.getParameter().getEditors()) {
            editorsById.put(e.getID(), e);
        }
        Map<String, Charrepo> charrepoMap = new HashMap<>();
        for (Charrepo c : parameterTable.getResource().getCharrepo()) {
            charrepoMap.put(c.getID(), c);
        }
        Map<String, Port> portMap = new HashMap<>();
        List<Item> portItems = new ArrayList<>();
        for (Port port : parameterTable.getResource().getPort()) {
            portMap.put(port.getID(), port);
            portItems.addAll(port.getItems());
        }
        Map<String, Item> portItemDict = new HashMap<>();
        for (Item item : portItems) {
            portItemDict.put(item.getID(), item);
        }
        Map<String, Dict> dictMap = new HashMap<>();
        List<Charrepo> dictItems = new ArrayList<>();
        for (Dict dict : parameterTable.getResource().getDict()) {
            dictMap.put(dict.getID(), dict);
            dictItems.addAll(dict.getItems());
        }
        Map<String, Charrepo> charrepoDict = new HashMap<>();
        for (Charrepo c : dictItems) {
            charrepoDict.put(c.getID(), c);
        }
        // Raw default pass: each editor type turns its textual or referenced default into a single
        // int.
        for (final Variable variable : parameterTable.getParameter().getVariables()) {
            EditorType editorType = EditorType.parse(variable.getEditType());
            if (editorType == EditorType.general || editorType == EditorType.leveling) {
                if (variable.getPrecision() == 0.0) {
                    continue;
                }
                // Example: a default of "12.5" with precision 0.1 gives 125, and rounding absorbs
                // the floating-point error of the division.
                variable.setRawDefaultValue((int) Math.round(NumberUtils2.parseDoubleSafe(variable.getDefaultValue() != null ?
                        variable.getDefaultValue() : "") / variable.getPrecision()));
                continue;
            }
            if (editorType == EditorType.monthDay) {
                String[] s;
                int i;
                // "3-15" gives 315; a value that does not split into exactly two parts gives 0.
                if (!StringUtils.isEmpty(variable.getDefaultValue()) && (s = variable.getDefaultValue().split("-")).length == 2) {
                    i = NumberUtils2.parseIntSafe(s[0]) * 100 + NumberUtils2.parseIntSafe(s[1]);
                } else {
                    i = 0;
                }
                variable.setRawDefaultValue(i);
                continue;
            }
            if (editorType == EditorType.hourMinute) {
                int i;
                String[] s;
                // "08:30" gives 830.
                if (!StringUtils.isEmpty(variable.getDefaultValue()) && (s = variable.getDefaultValue().split(":")).length == 2) {
                    i = NumberUtils2.parseIntSafe(s[0]) * 100 + NumberUtils2.parseIntSafe(s[1]);
                } else {
                    i = 0;
                }
                variable.setRawDefaultValue(i);
                continue;
            }
            if (editorType == EditorType.port) {
                // A resource default takes the referenced port item's open or close value, as
                // chosen by the PortValueType of resourceDefaultValue. Otherwise an editor default
                // gives value2 for close and value for anything else. A missing item or editor
                // leaves the default untouched.
                if (!StringUtils.isEmpty(variable.getResourceID()) && !StringUtils.isEmpty(variable.getResourceDefaultID())) {
                    Item item = portItemDict.get(variable.getResourceDefaultID());
                    if (item == null) {
                        continue;
                    }
                    if (PortValueType.parse(variable.getResourceDefaultValue()) == PortValueType.close) {
                        variable.setRawDefaultValue((int) item.getClose());
                    } else {
                        variable.setRawDefaultValue((int) item.getOpen());
                    }
                    continue;
                }
                if (!StringUtils.isEmpty(variable.getEditorDefaultID())) {
                    Editor editor = editorsById.get(variable.getEditorDefaultID());
                    if (editor == null) {
                        continue;
                    }
                    if (PortValueType.parse(editor.getDefaultValue()) == PortValueType.close) {
                        variable.setRawDefaultValue((int) editor.getValue2());
                    } else {
                        variable.setRawDefaultValue((int) editor.getValue());
                    }
                }
                continue;
            }
            if (editorType == EditorType.dropDown) {
                // A drop-down takes the value of the dictionary item named by its resource
                // default, or else the default editor's value.
                if (!StringUtils.isEmpty(variable.getResourceID()) && !StringUtils.isEmpty(variable.getResourceDefaultID())) {
                    Charrepo charrepo = charrepoDict.get(variable.getResourceDefaultID());
                    if (charrepo == null) {
                        continue;
                    }
                    variable.setRawDefaultValue((int) charrepo.getValue());
                    continue;
                }
                if (!StringUtils.isEmpty(variable.getEditorDefaultID())) {
                    Editor editor = editorsById.get(variable.getEditorDefaultID());
                    if (editor == null) {
                        continue;
                    }
                    variable.setRawDefaultValue((int) editor.getValue());
                }
                continue;
            }
            if (editorType == EditorType.multiBit) {
                // The first relation whose variable ID matches supplies the editors. Sorted
                // ascending by value, they become options whose second field is 0.
                VarEditorRelation ver = null;
                for (VarEditorRelation item : parameterTable.getParameter().getVarEditorRelations()) {
                    if (item.getVarID().equals(variable.getID())) {
                        ver = item;
                        break;
                    }
                }
                if (ver == null) {
                    continue;
                }
                List<Editor> editorList = new ArrayList<>();
                final List<String> editorIds = ver.getEditors();
                for (String id : editorIds) {
                    if (editorsById.containsKey(id)) {
                        editorList.add(editorsById.get(id));
                    }
                }
                Collections.sort(editorList, new Comparator<Editor>() {
                    @Override
                    public int compare(Editor o1, Editor o2) {
                        return (int) (o1.getValue() - o2.getValue());
                    }
                });
                List<Option> options = new ArrayList<>();
                for (Editor editor : editorList) {
                    Option trifle = new Option((int) editor.getValue(), 0, editor.getDesc());
                    options.add(trifle);
                }
                variable.setOptions(options);
                // Pack each editor's default bit, lowest value first
                int dv = 0;
                // Example: sorted editors with defaults 1, 0 and 1 give 1, then 0b10, then 0b101 =
                // 5, so the lowest-valued editor lands in bit 0.
                for (int i = editorList.size() - 1; i >= 0; i--) {
                    dv = dv << 1 | (int) editorList.get(i).getDefaultValue() & 1;
                }
                variable.setRawDefaultValue(dv);
                continue;
            }
            if (editorType == EditorType.highFloor) {
                // The default is the floor default times 100 plus the value of the charrepo named
                // by highShow: 3 and 2 give 302. A missing charrepo adds 0.
                Charrepo highChar = charrepoMap.get(variable.getHighShow());
                variable.setRawDefaultValue((int) (variable.getHighShowFloorDefault() * 100L + (highChar != null ? highChar.getValue() : 0L)));
            } else if (editorType == EditorType.floor) {
                // The middle charrepo value goes in the hundreds and the low one in the units; a
                // missing one counts as 0.
                Charrepo middleChar = charrepoMap.get(variable.getMiddleShow());
                Charrepo lowChar = charrepoMap.get(variable.getLowShow());
                variable.setRawDefaultValue((int) ((middleChar != null ? middleChar.getValue() : 0L) * 100L + (lowChar != null ? lowChar.getValue() : 0L)));
            }
        }
        // Option pass, run after the sorts so that resource-based options keep ascending order.
        // Every port and drop-down variable ends with a non-null list, which is empty when its
        // resource or relation is missing.
        for (Variable variable : parameterTable.getParameter().getVariables()) {
            EditorType editorType = EditorType.parse(variable.getEditType());
            if (editorType == EditorType.port) {
                if (!StringUtils.isEmpty(variable.getResourceID())) {
                    Port resource = portMap.get(variable.getResourceID());
                    List<Option> options = new ArrayList<>();
                    if (resource == null) {
                        variable.setOptions(options);
                        continue;
                    }
                    for (Item item : resource.getItems()) {
                        options.add(new Option((int) item.getOpen(), (int) item.getClose(), item.getDesc()));
                    }
                    variable.setOptions(options);
                } else {
                    VarEditorRelation ver = null;
                    for (VarEditorRelation item : parameterTable.getParameter().getVarEditorRelations()) {
                        if (item.getVarID().equals(variable.getID())) {
                            ver = item;
                            break;
                        }
                    }
                    if (ver == null) {
                        variable.setOptions(new ArrayList<Option>());
                        continue;
                    }
                    List<Option> options = new ArrayList<>();
                    List<String> ids = ver.getEditors();
                    for (String id : ids) {
                        Editor editor = editorsById.get(id);
                        if (editor == null) {
                            continue;
                        }
                        // An editor with a refID borrows a port item's open, close and
                        // description; a missing item gives 0, 0 and "".
                        if (!StringUtils.isEmpty(editor.getRefID())) {
                            Item item = portItemDict.get(editor.getRefID());
                            options.add(new Option(item != null ? (int) item.getOpen() : 0,
                                    item != null ? (int) item.getClose() : 0,
                                    item != null ? item.getDesc() : ""));
                        } else {
                            options.add(new Option((int) editor.getValue(), (int) editor.getValue2(), editor.getDesc()));
                        }
                    }
                    variable.setOptions(options);
                }
            } else if (editorType == EditorType.dropDown) {
                // Dictionary items supply the value and the meaning text, and the second field is
                // always 0 for drop-downs.
                if (!StringUtils.isEmpty(variable.getResourceID())) {
                    Dict dict = dictMap.get(variable.getResourceID());
                    List<Option> options = new ArrayList<>();
                    if (dict == null) {
                        variable.setOptions(options);
                        continue;
                    }
                    for (Charrepo item : dict.getItems()) {
                        options.add(new Option((int) item.getValue(), 0, item.getMeaning()));
                    }
                    variable.setOptions(options);
                } else {
                    VarEditorRelation ver = null;
                    for (VarEditorRelation item : parameterTable.getParameter().getVarEditorRelations()) {
                        if (item.getVarID().equals(variable.getID())) {
                            ver = item;
                            break;
                        }
                    }
                    if (ver == null) {
                        variable.setOptions(new ArrayList<Option>());
                        continue;
                    }
                    List<Option> options = new ArrayList<>();
                    for (String id : ver.getEditors()) {
                        Editor editor = editorsById.get(id);
                        if (editor == null) {
                            continue;
                        }
                        // The refID resolves against items from every dictionary, not only the
                        // variable's own.
                        if (!StringUtils.isEmpty(editor.getRefID())) {
                            Charrepo charrepo = charrepoDict.get(editor.getRefID());
                            options.add(new Option(charrepo != null ? (int) charrepo.getValue() : 0,
                                    0, charrepo != null ? charrepo.getMeaning() : ""));
                        } else {
                            options.add(new Option((int) editor.getValue(), 0, editor.getDesc()));
                        }
                    }
                    variable.setOptions(options);
                }
            } else if (editorType == EditorType.multiBit) {
                // multiBit options were set earlier only when a relation was found, so this
                // ensures the list is never null.
                if (variable.getOptions() == null) {
                    variable.setOptions(new ArrayList<Option>());
                }
            }
        }
    }
}

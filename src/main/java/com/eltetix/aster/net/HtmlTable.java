/*
 * Lays out an HTML table from sparse per-cell settings and emits it as one page component. Setters
 * record text or nested tables, header rows, and attribute sets at table, row-kind, column and
 * cell level; only cellContentIs grows the row and column counts. emitHtml walks every row and
 * column up to those counts and picks header or data row attributes. It merges column and cell
 * attributes, writes the content, and uses colspan and rowspan values to skip cells covered by an
 * earlier span. Attribute names compare case-insensitively and are written in that sorted order.
 */
package com.eltetix.aster.net;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

// Routines for generating an HTML table. Cell contents and cell attributes are
// kept in hash maps keyed by a combined (row, col) key; attribute sets are tree
// maps with case-insensitive attribute names.
public class HtmlTable extends HtmlPage.Component {
    /**
     * Only one of the two fields is set per cell, since each cellContentIs call stores a fresh
     * object; a later call for the same cell replaces the earlier content entirely.
     */
    private static class CellContent {
        public String maybeString = null;
        public HtmlTable maybeTable = null;
    }

    private static class AttributeComparator implements Comparator<String> {
        public int compare(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }
    }

    //////////////////////////////////////////////////////////////
    // HtmlTable routines
    //////////////////////////////////////////////////////////////
    public HtmlTable() {
        tableAttributeIs("frame", "border");
        tableAttributeIs("cellpadding", "2");
        tableAttributeIs("rules", "all");
        tableAttributeIs("bgcolor", "#eeeeee");
        headerRowAttributeIs("bgcolor", "#cccccc");
        headerRowAttributeIs("align", "center");
        dataRowAttributeIs("align", "center");
    }

    @Override
    public void emitHtml(StringBuilder outputStr) {
        outputStr.append("<p><table ");
        emitAttributes(outputStr, tableAttrs_);
        outputStr.append(">\n");
        // Created per emit and shared across rows, so a rowspan on one row can suppress cells in
        // later rows without affecting the next emitHtml call.
        HashSet<Long> skipCells = new HashSet<Long>();
        for (int row = 0; row < numRows_; row++) {
            boolean isHeaderRow = headerRows_.contains(row);
            outputStr.append("<tr ");
            TreeMap<String, String> rowAttrs = isHeaderRow? headerRowAttrs_: dataRowAttrs_;
            emitAttributes(outputStr, rowAttrs);
            outputStr.append(">\n");
            emitRowCols(outputStr, row, skipCells);
            outputStr.append("</tr>\n");
        }
        outputStr.append("</table></p>\n");
    }

    public void cellContentIs(int row, int col, String text) {
        // Counts grow only here; attributes or header marks for cells beyond the current extent
        // are kept but not emitted until content reaches that row or column.
        if (numRows_ <= row) numRows_ = row + 1;
        if (numCols_ <= col) numCols_ = col + 1;
        long key = makeRowColKey(row, col);
        CellContent content = new CellContent();
        content.maybeString = text;
        cellContent_.put(key, content);
    }

    public void cellContentIs(int row, int col, HtmlTable table) {
        if (numRows_ <= row) numRows_ = row + 1;
        if (numCols_ <= col) numCols_ = col + 1;
        long key = makeRowColKey(row, col);
        CellContent content = new CellContent();
        content.maybeTable = table;
        cellContent_.put(key, content);
    }

    /**
     * A header row swaps in the header row attributes and emits th instead of td cells.
     */
    public void headerRowIs(int row) { headerRows_.add(row); }

    /**
     * With the case-insensitive map, setting "BGCOLOR" after the default "bgcolor" replaces the
     * value, but the emitted name keeps the first spelling.
     */
    public void tableAttributeIs(String attr, String value) {
        tableAttrs_.put(attr, value);
    }

    public void headerRowAttributeIs(String attr, String value) {
        headerRowAttrs_.put(attr, value);
    }

    public void dataRowAttributeIs(String attr, String value) {
        dataRowAttrs_.put(attr, value);
    }

    public void eraseDataRowAttribute(String attr) {
        dataRowAttrs_.remove(attr);
    }

    public void colAttributeIs(int col, String attr, String value) {
        TreeMap<String, String> attrMap = null;
        if (colAttrs_.containsKey(col)) {
            attrMap = colAttrs_.get(col);
        } else {
            attrMap = new TreeMap<String, String>(new AttributeComparator());
            colAttrs_.put(col, attrMap);
        }
        attrMap.put(attr, value);
    }

    public void cellAttributeIs(int row, int col, String attr, String value) {
        long key = makeRowColKey(row, col);
        TreeMap<String, String> attrMap = null;
        if (cellAttrs_.containsKey(key)) {
            attrMap = cellAttrs_.get(key);
        } else {
            attrMap = new TreeMap<String, String>(new AttributeComparator());
            cellAttrs_.put(key, attrMap);
        }
        attrMap.put(attr, value);
    }

    public int numRows() { return numRows_; }
    public int numCols() { return numCols_; }

    /**
     * Packs the row into the upper 32 bits and the column into the lower 32; for row 1, col 2 the
     * key is (1 << 32) | 2 = 4294967298.
     */
    private static long makeRowColKey(int row, int col) {
        long key = row;
        key <<= 32;
        key |= col;
        return key;
    }

    /**
     * Each pair is written as name="value" followed by a space, in the map's case-insensitive
     * order.
     */
    private void emitAttributes(StringBuilder outputStr, TreeMap<String, String> attrMap) {
        for (Map.Entry<String, String>item: attrMap.entrySet()) {
            outputStr.append(item.getKey() + "=\"");
            outputStr.append(item.getValue() + "\" ");
        }
    }

    private void emitRowCols(StringBuilder outputStr, int row, HashSet<Long> skipCells) {
        boolean isHeaderRow = headerRows_.contains(row);
        for (int col = 0; col < numCols_; col++) {
            long key = makeRowColKey(row, col);
            if (skipCells.contains(key)) continue;

            if (isHeaderRow)
                { outputStr.append("<th"); }
            else
                { outputStr.append("<td"); }
            // Column attributes apply first and cell attributes override them on equal names; the
            // merge goes into a new map, so the shared column map is never changed.
            TreeMap<String, String> attrMap = colAttrs_.get(col);
            if (cellAttrs_.containsKey(key)) {
                if (attrMap == null) {
                    attrMap = cellAttrs_.get(key);
                } else {
                    TreeMap<String, String> comboMap = new TreeMap<String, String>(
                        new AttributeComparator());
                    for (Map.Entry<String, String>item: attrMap.entrySet())
                        comboMap.put(item.getKey(), item.getValue());
                    TreeMap<String, String> tmp = cellAttrs_.get(key);
                    for (Map.Entry<String, String>item: tmp.entrySet())
                        comboMap.put(item.getKey(), item.getValue());
                    attrMap = comboMap;
                }
            }
            if (attrMap != null) {
                outputStr.append(" ");
                emitAttributes(outputStr, attrMap);
            }
            outputStr.append(">");

            if (cellContent_.containsKey(key)) {
                CellContent tmp = cellContent_.get(key);
                if (tmp.maybeString != null) {
                    outputStr.append(tmp.maybeString);
                } else if (tmp.maybeTable != null) {
                    StringBuilder tmpStr = new StringBuilder();
                    tmp.maybeTable.emitHtml(tmpStr);
                    // A nested table writes its complete markup, including its own wrapping
                    // paragraph, inside this cell.
                    outputStr.append(tmpStr);
                }
            }

            if (isHeaderRow)
                { outputStr.append("</th>"); }
            else
                { outputStr.append("</td>"); }

            // Spans come only from attributes, so a cell without any needs no span handling.
            if (attrMap == null) continue;
            int firstCol = col;
            // A colspan moves col past the spanned columns; for colspan=3 at col 1, col becomes 3
            // and the loop's increment resumes at col 4.
            if (attrMap.containsKey("colspan")) {
                int span = 0;
                // A value that is not a number leaves span at 0, and values below 2 are ignored,
                // so such a cell spans nothing.
                try { span = Integer.parseInt(attrMap.get("colspan").trim()); }
                catch (NumberFormatException e) { };
                if (span >= 2)
                    col += (span - 1);
            }
            if (attrMap.containsKey("rowspan")) {
                int span = 0;
                try { span = Integer.parseInt(attrMap.get("rowspan").trim()); }
                catch (NumberFormatException e) { };
                if (span >= 2) {
                    // Marks every cell in the following span-1 rows across the columns this cell
                    // covered; for rowspan=2 and colspan=2 at (0,1), the cells (1,1) and (1,2) are
                    // skipped.
                    for (int skipRow = row + 1; skipRow < row + span; skipRow++) {
                        for (int skipCol = firstCol; skipCol <= col; skipCol++) {
                            long skipKey = makeRowColKey(skipRow, skipCol);
                            skipCells.add(skipKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * Header rows are stored by index only and do not extend numRows_.
     */
    private HashSet<Integer> headerRows_ = new HashSet<Integer>();
    private TreeMap<String, String> tableAttrs_ = new TreeMap<String, String>(
        new AttributeComparator());
    private TreeMap<String, String> headerRowAttrs_ = new TreeMap<String, String>(
        new AttributeComparator());
    private TreeMap<String, String> dataRowAttrs_ = new TreeMap<String, String>(
        new AttributeComparator());
    private HashMap<Integer, TreeMap<String, String>> colAttrs_ = new
            HashMap<Integer, TreeMap<String, String>>();
    private HashMap<Long, TreeMap<String, String>> cellAttrs_ = new
            HashMap<Long, TreeMap<String, String>>();
    private HashMap<Long, CellContent> cellContent_ = new
            HashMap<Long, CellContent>();
    private int numRows_ = 0;
    private int numCols_ = 0;
}

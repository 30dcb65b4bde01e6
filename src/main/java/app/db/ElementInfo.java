/*
 * Plain holder with public defaults; callers set both fields directly.
 */
package app.db;

/**
 * One element_info row as the set lists show it: its eid and name.
 */
public class ElementInfo {
    public int eid = 0;
    public String name = "";
}

package model;

/**
 * An item of a list that a binder or a selection listener is given.
 */
public class ListItem {
}

/*
 * Stand-in for the LitePal ORM (org.litepal), which no registry here serves: the base class of
 * the entities, saved to the SQLite table of their class.
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {
    /** Inserts the row, or updates it when it has an id; false when the database refuses it. */
    public boolean save() {
        return LitePal.save(this);
    }
}

// Stand-in for SwipeMenuListView's SwipeMenuCreator (library not served): builds the menu of one row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu, int position);
}

/*
 * Abstract dashboard activity base whose subclasses must handle AdapterView item clicks.
 */
package com.mivorio.dev245803.app709073;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener
{
}

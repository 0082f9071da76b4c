/*
 * Supplies the five tab fragments of a view pager and keeps a map of the ones currently created.
 * getItem builds a new fragment for a position, instantiateItem records the instance the pager
 * actually uses, and destroyItem drops it. As a result getBaseFragment returns only live tabs.
 */
package com.melnelia.activate;

import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melnelia.sharedlib.BaseFragment;
import com.melnelia.sharedlib.LibraryFragment;
import com.melnelia.sharedlib.RecordFragment;

class LsFragmentPagerAdapter extends FragmentPagerAdapter
{
    private static final String         TAG = "LsFragmentPagerAdapter";
    static final         int            POSITION_REMOTE   = 0;
    static final         int            POSITION_RECORD   = 1;
    static final         int            POSITION_LIBRARY  = 2;
    static final         int            POSITION_VOLUMES  = 3;
    static final         int            POSITION_SETTINGS = 4;
    // increase this anytime you add a tab.
    private static final int            NUM_TABS          = 5;
    private SparseArray<BaseFragment>   registeredFragments = new SparseArray<>();

    LsFragmentPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        // A position outside 0 to 4 matches no case, so null is returned.
        Fragment fragment = null;
        Log.d(TAG, "getItem: "+position);
        switch (position)
        {
            case POSITION_REMOTE: fragment = new RemoteFragment(); break;
            case POSITION_RECORD: fragment = new RecordFragment(); break;
            case POSITION_LIBRARY: fragment = new LibraryFragment(); break;
            case POSITION_VOLUMES: fragment = new VolumesFragment(); break;
            case POSITION_SETTINGS: fragment = new SettingsFragment(); break;
        }
        return fragment;
    }

    /**
     * super may hand back a fragment already held by the FragmentManager instead of calling
     * getItem. Either way the result is cast to BaseFragment, so every tab must extend it or a
     * ClassCastException is thrown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // remember the fragment so getBaseFragment() can find it.
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    BaseFragment getBaseFragment(int position)
    {
        // Returns null for a position that was never instantiated or has already been destroyed.
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {return NUM_TABS;}
}

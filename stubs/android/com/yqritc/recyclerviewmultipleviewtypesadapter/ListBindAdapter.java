// Stand-in for yqritc RecyclerView-MultipleViewTypesAdapter: ListBindAdapter.
package com.yqritc.recyclerviewmultipleviewtypesadapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListBindAdapter extends DataBindAdapter {

    private List<DataBinder> mBinderList = new ArrayList<>();

    @Override
    public int getItemCount() {
        int count = 0;
        for (DataBinder binder : mBinderList) {
            count += binder.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < mBinderList.size(); i++) {
            position -= mBinderList.get(i).getItemCount();
            if (position < 0) {
                return i;
            }
        }
        throw new IllegalArgumentException("no binder for position");
    }

    @Override
    public DataBinder getDataBinder(int viewType) {
        return mBinderList.get(viewType);
    }

    @Override
    public int getPosition(DataBinder binder, int binderPosition) {
        int index = mBinderList.indexOf(binder);
        for (int i = 0; i < index; i++) {
            binderPosition += mBinderList.get(i).getItemCount();
        }
        return binderPosition;
    }

    @Override
    public int getBinderPosition(int position) {
        int index = getItemViewType(position);
        for (int i = 0; i < index; i++) {
            position -= mBinderList.get(i).getItemCount();
        }
        return position;
    }

    public void addAllBinder(DataBinder... dataSet) {
        mBinderList.addAll(Arrays.asList(dataSet));
    }
}

package com.zaltetro.lib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The emotion keyboard: PAGE_COUNT pages of 7 x 3 cells. The last cell of every page is the
 * delete key, the others are emotions.
 *
 * Cell i (counted over all pages, delete cells included) shows the drawable zaltetro_fNNN with
 * NNN = i + 1, three digits: the name the chat activity inserts into the input for that cell.
 * Clicks go to the Context given to the constructor, which is the chat activity and implements
 * AdapterView.OnItemClickListener; the position it gets is the cell's index on its page.
 */
public class KFEmotionMaps {

    private static final int PAGE_COUNT = 5;
    private static final int COLUMNS = 7;
    private static final int CELLS_PER_PAGE = 21;

    // Drawable id of every cell, indexed page * 21 + position.
    public int[] kfEmotionIdsForGridView;

    private Context m_context;

    public KFEmotionMaps(Context context) {
        m_context = context;
        kfEmotionIdsForGridView = new int[PAGE_COUNT * CELLS_PER_PAGE];
        for (int i = 0; i < kfEmotionIdsForGridView.length; i++) {
            int number = i + 1;
            String name;
            if (number < 10) {
                name = "zaltetro_f00" + number;
            } else if (number < 100) {
                name = "zaltetro_f0" + number;
            } else {
                name = "zaltetro_f" + number;
            }
            kfEmotionIdsForGridView[i] = KFResUtil.getResofR(context).getDrawable(name);
        }
    }

    /**
     * Builds one GridView per page. Each call makes new views.
     */
    public ArrayList<GridView> getGridViewArrayList() {
        ArrayList<GridView> gridViews = new ArrayList<GridView>();
        for (int page = 0; page < PAGE_COUNT; page++) {
            GridView gridView = new GridView(m_context);
            gridView.setNumColumns(COLUMNS);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setGravity(Gravity.CENTER);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setAdapter(new EmotionGridAdapter(page * CELLS_PER_PAGE));
            if (m_context instanceof AdapterView.OnItemClickListener) {
                gridView.setOnItemClickListener((AdapterView.OnItemClickListener) m_context);
            }
            gridViews.add(gridView);
        }
        return gridViews;
    }

    private class EmotionGridAdapter extends BaseAdapter {

        private int m_firstIndex;

        EmotionGridAdapter(int firstIndex) {
            m_firstIndex = firstIndex;
        }

        @Override
        public int getCount() {
            return CELLS_PER_PAGE;
        }

        @Override
        public Object getItem(int position) {
            return kfEmotionIdsForGridView[m_firstIndex + position];
        }

        @Override
        public long getItemId(int position) {
            return m_firstIndex + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView instanceof ImageView) {
                imageView = (ImageView) convertView;
            } else {
                float density = m_context.getResources().getDisplayMetrics().density;
                int padding = (int) (6 * density);
                imageView = new ImageView(m_context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setPadding(padding, padding, padding, padding);
            }
            imageView.setImageResource(kfEmotionIdsForGridView[m_firstIndex + position]);
            return imageView;
        }
    }
}

/*
 * Turns a list of product groups into a grid model and hands it to views. init joins the two group
 * arrays and adds every product to one flat list. For each product it records the column, the
 * global row, the group index and the row within the group. It also builds a list of flat
 * positions for each row and notes each group's first row. The getters read these parallel lists
 * and return -1 (null for a row's list) when the index is out of range or init has not filled
 * them. Two adapters show the flat products and the group titles, reading the lists through their
 * owner.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.model.ProductInfo;
import com.xiaomi.mitv.shop2.model.ShopGroup;

import java.util.ArrayList;

public class GroupLayer {
   final String TAG = GroupLayer.class.getCanonicalName();
   /**
    * Column count of the grid, set by init; it must be positive because init takes each product
    * index modulo this value.
    */
   protected int mGroupItemColCnt;
   protected ArrayList mGroupTitleList = new ArrayList();
   /**
    * Flat list of the products of all groups in order; an index here is the "position" stored in
    * the row lists, and mItemHolderList runs parallel to it.
    */
   protected ArrayList mGroupItemList = new ArrayList();
   protected LayoutInflater mLayoutInflater;
   protected ArrayList mItemHolderList = new ArrayList();
   /**
    * One ItemRow per global row, indexed by row number; each holds the flat positions of that
    * row's products in ascending order.
    */
   protected ArrayList mItemRowList = new ArrayList();
   /**
    * Global row where each group starts, indexed by group; a group with no products still gets an
    * entry.
    */
   protected ArrayList mGroupFirstRow = new ArrayList();

   protected GroupTitleViewAdapter mGroupTitleViewAdapter = new GroupTitleViewAdapter(this);
   protected GroupItemViewAdapter mGroupItemViewAdapter = new GroupItemViewAdapter(this);

   public GroupLayer(Context ctx) {
      mLayoutInflater = LayoutInflater.from(ctx);
   }

   /**
    * Flat position of the leftmost product in global row i, or -1 when the row does not exist or
    * has no positions.
    */
   public int getFirstPostionInRow(int i) {
      int pos = -1;
      if (i >= 0 && i < mItemRowList.size()) {
         ItemRow r = (ItemRow) mItemRowList.get(i);
         if (r != null && r.mPosList != null && r.mPosList.size() > 0) {
            pos = (Integer) r.mPosList.get(0);
         }
      }
      return pos;
   }

   /**
    * Row on which group i starts; e.g. with 3 columns and groups of 4 and 2 products, group 1
    * starts on row 2.
    */
   public int getGroupFirstRow(int i) {
      int row = -1;
      if (i >= 0 && i < mGroupFirstRow.size()) {
         row = (Integer)mGroupFirstRow.get(i);
      }
      return row;
   }

   public int getGroupItemCount() {
      return mGroupItemViewAdapter.getCount();
   }

   public View getGroupItemView(int position, View convertView, ViewGroup parent) {
      return mGroupItemViewAdapter.getView(position, convertView, parent);
   }

   public int getGroupTitleCount() {
      return mGroupTitleViewAdapter.getCount();
   }

   public View getGroupTitleView(int position, View convertView, ViewGroup parent) {
      return mGroupTitleViewAdapter.getView(position, convertView, parent);
   }

   /**
    * Reads the ItemHolder at flat position i; e.g. with 3 columns the fifth product of a group
    * (index 4) is in column 1.
    */
   public int getItemCol(int i) {
      int col = -1;
      if (i >= 0 && i < mItemHolderList.size()) {
          ItemHolder ih = (ItemHolder) mItemHolderList.get(i);
          col = ih.mCol;
      }
      return col;
   }
   
   public int getItemGroup(int i) {
      int group = -1;
      if (i >= 0 && i < mItemHolderList.size()) {
         ItemHolder ih = (ItemHolder) mItemHolderList.get(i);
         group = ih.mGroup;
      }
      return group;
   }
   
   public int getItemGroupRow(int i) {
      int r = -1;
      if (i >= 0 && i < mItemHolderList.size()) {
         ItemHolder ih = (ItemHolder) mItemHolderList.get(i);
         r = ih.mGroupRow;
      }
      return r;
   }
   
   public int getItemRow(int i) {
      int r = -1;
      if (i >= 0 && i < mItemHolderList.size()) {
         ItemHolder ih = (ItemHolder) mItemHolderList.get(i);
         r = ih.mRow;
      }
      return r;
   }

   /**
    * Flat position of the rightmost product in global row i; for a group's unfinished last row
    * this is that group's final product.
    */
   public int getLastPositionInRow(int i) {
      int pos = -1;
      if (i >= 0 && i < mItemRowList.size()) {
         ItemRow r = (ItemRow) mItemRowList.get(i);
         if (r != null && r.mPosList != null && r.mPosList.size() > 0) {
            pos = (Integer) r.mPosList.get(r.mPosList.size() - 1);
         }
      }
      return pos;
   }

   /**
    * Returns the row's own position list, so edits by the caller change the layout; null when i is
    * out of range.
    */
   public ArrayList getPostionListInRow(int i) {
      return (i >= 0 && i < mItemRowList.size()) ? ((ItemRow) mItemRowList.get(i)).mPosList : null;
   }
   
   // Lays out the products of all groups in a grid of "col" columns; each group starts on a new row.
   public void init(ShopGroup[] groups, ShopGroup[] moreGroups, int col) {
      // Worked example with 3 columns, group A of 4 products and group B of 2. A fills row 0 with
      // positions 0 to 2 and row 1 with position 3. B starts on row 2 with positions 4 and 5. That
      // gives mGroupFirstRow [0, 2] and rows [0,1,2], [3], [4,5].
      mGroupItemColCnt = col;
      int groupIndex = 0;
      // Groups come first, then moreGroups, and group indexes run on across both arrays; a null
      // array adds nothing.
      ArrayList allGroups = new ArrayList();
      if (groups != null) {
         for (int j = 0; j < groups.length; j++) {
            allGroups.add(groups[j]);
         }
      }
      if (moreGroups != null) {
         for (int k = 0; k < moreGroups.length; k++) {
            allGroups.add(moreGroups[k]);
         }
      }
      // row is the global row counter; groupRow counts rows within the current group.
      int row = 0;
      int listIndex = 0;
      while (listIndex < allGroups.size()) {
         ShopGroup group = (ShopGroup)allGroups.get(listIndex);
         mGroupFirstRow.add(Integer.valueOf(row));
         mGroupTitleList.add(group.name);
         Log.d(TAG, "wxf mGroupTitleList size: " + mGroupTitleList.size());
         int groupRow = 0;
         // column stays 0 for a group with no products; such a group takes no row, so the next
         // group starts on the same row as its title.
         int column = 0;
         if (group.products != null) {
            for (int productIndex = 0; productIndex < group.products.length; productIndex++) {
               ItemHolder ih = new ItemHolder(this);
               ih.mGroup = groupIndex;
               // Columns restart at 0 for each group because productIndex restarts; with zero
               // columns this modulo throws ArithmeticException.
               column = productIndex % mGroupItemColCnt;
               ih.mCol = column;
               ih.mRow = row;
               ih.mGroupRow = groupRow;
               mItemHolderList.add(ih);
               Log.d(TAG, "wxf mGroupItemList.size: " + mGroupItemList.size() + " content: " + group.products[productIndex]);
               mGroupItemList.add(group.products[productIndex]);
               ItemRow itemRow;
               // Rows are only ever appended at index row, so an existing row here is the current
               // partly filled one.
               if (row < mItemRowList.size()) {
                  itemRow = (ItemRow) mItemRowList.get(row);
                  // The position added is the last index of mGroupItemList, which matches the
                  // index of the ItemHolder added just above.
                  itemRow.mPosList.add(mGroupItemList.size() - 1);
               } else {
                  itemRow = new ItemRow(this);
                  itemRow.mPosList.add(mGroupItemList.size() - 1);
                  mItemRowList.add(itemRow);
               }
               // Filling the last column ends the row, so both the global row and the group row
               // advance before the next product.
               if (mGroupItemColCnt - 1 == column) {
                  row++;
                  groupRow++;
               }
            }
         }
         groupIndex++;
         // close an unfinished last row so the next group starts on a fresh one; a group with no
         // products has no row to close
         if (group.products != null && group.products.length > 0 && column != mGroupItemColCnt - 1) {
            // E.g. 4 products in 3 columns end at column 0 on row 1, so row becomes 2; a group of
            // exactly 3 already advanced inside the loop.
            row++;
         }
         listIndex++;
      }
   }

   /**
    * Adapter over the flat product list; its position is the same flat index used by the row and
    * holder lists.
    */
   public static class GroupItemViewAdapter extends BaseAdapter {
      final GroupLayer owner;
      
      protected GroupItemViewAdapter(GroupLayer owner) {
         this.owner = owner;
      }
      
      @Override
      public int getCount() {
         return owner.mGroupItemList.size();
      }

      @Override
      public Object getItem(int position) {
         Object obj = null;
         if (position >= 0 && position < owner.mGroupItemList.size()) {
            obj = owner.mGroupItemList.get(position);
         }
         return obj;
      }

      @Override
      public long getItemId(int i) {
         return i;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // An out-of-range position yields null instead of a view; a reused convertView must be a
         // GroupItemView or the cast throws.
         Object obj = getItem(position);
         GroupItemView groupItemView = null;
         if (obj != null) { 
            if (convertView != null) {
               groupItemView = (GroupItemView)convertView;
            } else {
               groupItemView = (GroupItemView)owner.mLayoutInflater.inflate(2130903059, null);
            }
            groupItemView.setUp((ProductInfo)obj, null);
            groupItemView.setFocusable(true);
            groupItemView.setFocusableInTouchMode(true);
         }
         return groupItemView;
      }
   }

   /**
    * Adapter over the group titles, indexed by group in the order init walked them.
    */
   public static class GroupTitleViewAdapter extends BaseAdapter {
      final GroupLayer owner;
      
      protected GroupTitleViewAdapter(GroupLayer owner) {
         this.owner = owner;
      }

      @Override
      public int getCount() {
         return owner.mGroupTitleList.size();
      }

      @Override
      public Object getItem(int position) {
         Object obj = null;
         if (position >= 0 && position < owner.mGroupTitleList.size()) {
            obj = owner.mGroupTitleList.get(position);
         }
         return obj;
      }

      @Override
      public long getItemId(int i) {
         return i;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         TextView titletv = null;
         if (convertView == null) {
            titletv = (TextView)owner.mLayoutInflater.inflate(2130903060, null);
         } else {
            titletv = (TextView)convertView;
         }
         
         convertView = titletv;
         Object obj = getItem(position);
         // For an out-of-range position the view is returned unchanged, so a reused view keeps its
         // old text.
         if (obj != null) {
            Log.d(owner.TAG, "wxf title str: " + (String)obj);
            titletv.setText((String)obj);
         }
         return convertView;
      }
   }

   /**
    * Layout record for one product, stored at that product's flat position in mItemHolderList.
    */
   public static class ItemHolder {
      final GroupLayer owner;
      int mCol;
      int mGroup;
      int mGroupRow;
      int mRow;
     
      protected ItemHolder(GroupLayer owner) {
         this.owner = owner;
      }
   }

   /**
    * Positions of the products on one global row; init only appends to it.
    */
   public static class ItemRow {
      ArrayList mPosList;
      final GroupLayer owner; 
      
      protected ItemRow(GroupLayer owner) {
         this.owner = owner;
         mPosList = new ArrayList();
      }
   }
}

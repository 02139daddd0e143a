/*
 * Picks a shipping address for the checkout kept in ProductManager. onCreate fixes the user key:
 * the device id for anonymous buyers, the UID extra otherwise. It then either shows the cached
 * list at once or loads it with GetAddressListRequest and caches a good answer. Both paths set
 * mAddressList before showList, because AddressListFragment reads it through getAddresses. The
 * fragment reports back through selectAddress or gotoAddAddress. Adding an address runs
 * AddAddressActivity for a result and ends this screen when it succeeds.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.AddressList;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GetAddressListRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.List;

/**
 * Lets the user pick the shipping address of the current checkout from the saved addresses of
 * the given type, or add a new one. The choice is written into ProductManager's current checkout
 * (the checkout screens read it again in onResume) and the screen finishes with RESULT_OK.
 * Extras: UID, TYPE_KEY, STATICS, ANONYMOUS_BUY, ADDRESS_ID (the address chosen so far).
 * Anonymous buyers see the addresses cached under the device id.
 */
public class AddressActivity extends BaseLoadingActivity {
    private static final String TAG = "AddressActivity";
    /**
     * This is the only request code used; onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_ADD_ADDRESS = 0;

    /**
     * Key of the address cache and of the list request; for anonymous buyers it is the device id.
     */
    private String mUid;
    private String mType;
    private boolean mAnonymousBuy;
    /**
     * Null until onCreate or the load callback fills it, so showList must not run before that.
     */
    private AddressList mAddressList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default message for the failure page; a server answer with a non-zero code replaces it
        // with its desc.
        setFailureMessage(getString(R.string.sever_error));
        mType = getIntent().getStringExtra("TYPE_KEY");
        mAnonymousBuy = getIntent().getBooleanExtra("ANONYMOUS_BUY", false);
        if (mAnonymousBuy) {
            mUid = mitv.os.System.getDeviceID();
        } else {
            mUid = getIntent().getStringExtra("UID");
        }

        AddressList cached = ProductManager.INSTANCE.getAddressList(mUid, mType);
        // An anonymous buyer with no cached list never asks the server and gets an empty list, so
        // only the add footer is shown.
        if (cached != null || mAnonymousBuy) {
            mAddressList = cached != null ? cached : new AddressList();
            showList();
        } else {
            loadAddressList();
        }
    }

    private void loadAddressList() {
        GetAddressListRequest request = new GetAddressListRequest(mUid, mType, this);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // The answer may arrive after the screen has started closing; nothing is shown
                // then.
                if (isFinishing()) {
                    return;
                }
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "GetAddressListRequest res: " + response.getResponse());
                    AddressList list = AddressList.parse(response.getResponse(), mType);
                    // Only code 0 is cached under (mUid, mType), so a later open of this screen
                    // skips the request.
                    if (list.header.code == 0) {
                        ProductManager.INSTANCE.putAddressList(mUid, mType, list);
                        mAddressList = list;
                        // The observer is not assumed to run on the UI thread, so the fragment
                        // switch is posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showList();
                            }
                        });
                        return;
                    }
                    // This falls through to the failure page with the server's desc as its
                    // message; a failed Util.checkResponse keeps the default message.
                    setFailureMessage(list.header.desc);
                }
                showFailurePage();
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                showFailurePage();
            }
        });
        request.send();
    }

    private void showList() {
        switchFragment(new AddressListFragment());
    }

    List<Address> getAddresses() {
        // Returns the live list, not a copy; the fragment and its adapter share it.
        return mAddressList.addresses;
    }

    /**
     * Makes the address the one of the current checkout and closes the screen.
     */
    void selectAddress(Address address) {
        Log.i(TAG, "select address: " + address.address_id);
        // This needs a current checkout response to exist; the change is seen by whichever screen
        // reads that response next.
        ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address = address;
        setResult(RESULT_OK);
        finish();
    }

    void gotoAddAddress() {
        Intent in = new Intent();
        in.setClass(this, AddAddressActivity.class);
        // The UID extra is forwarded as received, not mUid, so an anonymous buyer's device id is
        // not passed on; ANONYMOUS_BUY travels separately.
        in.putExtra("UID", getIntent().getStringExtra("UID"));
        in.putExtra("TYPE_KEY", mType);
        in.putExtra("STATICS", getIntent().getStringExtra("STATICS"));
        in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
        in.putExtra("ADD_ADDRESS_POS", "ADDRESS_LIST");
        startActivityForResult(in, REQUEST_CODE_ADD_ADDRESS);
    }

    /**
     * AddAddressActivity has already made the new address the checkout's one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves the list open for another choice.
        if (requestCode == REQUEST_CODE_ADD_ADDRESS && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The address list (R.layout.address_list_layout, ListView R.id.address_list) with an "add
     * address" footer (R.layout.address_list_footer_item); each row is
     * R.layout.address_list_item with TextViews R.id.tv_name, R.id.tv_city and R.id.tv_address.
     */
    public static class AddressListFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This assumes the host is AddressActivity; any other host fails this cast.
            final AddressActivity activity = (AddressActivity) getActivity();
            View root = inflater.inflate(R.layout.address_list_layout, container, false);
            ListView listView = (ListView) root.findViewById(R.id.address_list);
            final View footer = inflater.inflate(R.layout.address_list_footer_item, listView, false);
            // The footer is selectable, so item clicks reach it through the listener below.
            listView.addFooterView(footer, null, true);
            final List<Address> addresses = activity.getAddresses();
            listView.setAdapter(new AddressAdapter(inflater, addresses));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The footer sits after all rows, so its position equals the number of
                    // addresses: with 3 addresses the rows are 0 to 2 and the footer is 3.
                    if (view == footer || position >= addresses.size()) {
                        activity.gotoAddAddress();
                    } else {
                        activity.selectAddress(addresses.get(position));
                    }
                }
            });
            // The address chosen so far gets the focus; with none the first row has it.
            String selectedId = activity.getIntent().getStringExtra("ADDRESS_ID");
            if (!TextUtils.isEmpty(selectedId)) {
                for (int i = 0; i < addresses.size(); i++) {
                    // Ids are compared ignoring case; with no match the selection is left
                    // unchanged.
                    if (selectedId.equalsIgnoreCase(addresses.get(i).address_id)) {
                        listView.setSelection(i);
                        break;
                    }
                }
            }
            // The list takes focus, so key navigation starts from the selection set above.
            listView.requestFocus();
            return root;
        }
    }

    /**
     * Counts only the addresses; the ListView, not this adapter, supplies the footer.
     */
    static class AddressAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final List<Address> mAddresses;

        AddressAdapter(LayoutInflater inflater, List<Address> addresses) {
            mInflater = inflater;
            mAddresses = addresses;
        }

        @Override
        public int getCount() {
            return mAddresses.size();
        }

        @Override
        public Object getItem(int position) {
            return mAddresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a new row only when the ListView has no recycled one; a recycled row is
            // refilled below.
            if (view == null) {
                view = mInflater.inflate(R.layout.address_list_item, parent, false);
            }
            // The row shows the phone only through getHiddenTel.
            Address address = mAddresses.get(position);
            ((TextView) view.findViewById(R.id.tv_name)).setText(
                    String.format("%s %s", address.consignee, address.getHiddenTel()));
            // With area_id above zero the area name is added as a fourth part, giving "province
            // city district area"; with 0 or less only three parts show.
            if (address.area_id > 0) {
                ((TextView) view.findViewById(R.id.tv_city)).setText(String.format("%s %s %s %s",
                        address.province_name, address.city_name, address.district_name, address.area_name));
            } else {
                ((TextView) view.findViewById(R.id.tv_city)).setText(String.format("%s %s %s",
                        address.province_name, address.city_name, address.district_name));
            }
            ((TextView) view.findViewById(R.id.tv_address)).setText(address.address);
            return view;
        }
    }
}

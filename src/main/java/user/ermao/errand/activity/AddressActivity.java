/*
 * Shows the user's saved addresses, moving the home (type "0") and company (type "1") entries into
 * two fixed rows and listing the rest in a RecyclerView. Each onResume reloads them from the
 * server with the cached user token and resets the screen to normal mode. The manage toggle enters
 * delete mode, where row taps collect beans in delList and the delete button, after confirmation,
 * sends one request per bean. Outside delete mode a tap opens the editor, or, when launched with
 * choose_mode, returns the address as result code 2 and finishes.
 */
package user.ermao.errand.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.AddressBean;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.AddressDeleteRequest;
import user.ermao.errand.requests.AddressQueryRequest;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.model.AddressDeleteRequestModel;
import user.ermao.errand.requests.model.AddressQueryRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

/**
 * 功能：地址管理
 */
public class AddressActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back; //返回键
    private View view_home, view_company, view_del;
    private TextView tv_home_address, tv_home_contact, tv_company_address, tv_company_contact, tv_manage, tv_del;
    private ImageView iv_company, iv_home;
    private RecyclerView rv_addr;
    private AddrAdapter addrAdapter;

    /**
     * Filled only by getAddress; null means the server returned no entry of that type, which makes
     * the fixed row show prompt text and open the editor with a new bean.
     */
    private AddressBean addressHome, addressCompany; //家、公司地址
    /**
     * Holds only entries that are neither home nor company; getAddress replaces the whole instance
     * and re-points the adapter to it.
     */
    private ArrayList<AddressBean> addressList; //地址列表
    private boolean delMode = false; //是否处于删除模式
    /**
     * Beans selected for deletion, matched through contains and remove; emptied when leaving
     * delete mode and after every successful reload.
     */
    private ArrayList<AddressBean> delList = new ArrayList<>();
    /**
     * Read once from the launching intent's choose_mode extra in initData.
     */
    private boolean chooseMode = false; //选择地址模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        // initView must run first, because initData attaches the adapter to the rv_addr found
        // there.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate also refreshes the list after returning from
        // AddressEditActivity.
        getAddress();
    }

    public void initView() {
        iv_company = (ImageView) findViewById(R.id.iv_company);
        iv_company.setOnClickListener(this);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_home.setOnClickListener(this);
        view_home = findViewById(R.id.view_home);
        view_home.setOnClickListener(this);
        view_company = findViewById(R.id.view_company);
        view_company.setOnClickListener(this);
        tv_home_address = (TextView) findViewById(R.id.tv_home_address);
        tv_home_contact = (TextView) findViewById(R.id.tv_home_contact);
        tv_company_address = (TextView) findViewById(R.id.tv_company_address);
        tv_company_contact = (TextView) findViewById(R.id.tv_company_contact);
        tv_manage = (TextView) findViewById(R.id.tv_manage);
        tv_manage.setOnClickListener(this);
        tv_del = (TextView) findViewById(R.id.tv_del);
        tv_del.setOnClickListener(this);
        view_del = findViewById(R.id.view_del);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        rv_addr = (RecyclerView) findViewById(R.id.rv_addr);
        rv_addr.setLayoutManager(new LinearLayoutManager(this));
        rv_addr.setItemAnimator(new DefaultItemAnimator());
    }

    public void initData() {
        // Defaults to false, so a plain launch edits addresses instead of picking one.
        chooseMode = getIntent().getBooleanExtra("choose_mode", false);

        addressList = new ArrayList<>();
        addrAdapter = new AddrAdapter();
        // The adapter starts on an empty list, so nothing is listed until getAddress returns.
        addrAdapter.setData(addressList);
        rv_addr.setAdapter(addrAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_del:
                // Deletion needs at least one selected entry; an empty selection only shows a
                // toast.
                if (delList.size() > 0) { //删除列表有项则删除
                    doDel();
                } else {
                    showSafeToast("请先选择地址");
                }
                break;
            case R.id.tv_manage: //管理显隐删除
                // Leaving delete mode restores the fixed-row icons, drops every pending selection
                // and clears each listed bean's isDelMode flag, which the adapter reads to show or
                // hide the check circle.
                if (delMode) {
                    delMode = false;
                    view_del.setVisibility(View.GONE);
                    tv_manage.setText("管理");
                    tv_manage.setTextColor(getResources().getColor(R.color.colorblack));
                    iv_company.setImageResource(R.mipmap.icon_company);
                    iv_home.setImageResource(R.mipmap.icon_home);
                    delList.clear();
                    for (AddressBean i : addressList) {
                        i.isDelMode = false;
                        addrAdapter.notifyDataSetChanged();
                    }
                } else {
                    delMode = true;
                    view_del.setVisibility(View.VISIBLE);
                    tv_manage.setText("完成");
                    tv_manage.setTextColor(getResources().getColor(R.color.button_blue));
                    // A fixed row only gets an empty circle when an address of that type exists,
                    // since a missing home or company entry cannot be selected.
                    if (addressCompany != null) {
                        iv_company.setImageResource(R.drawable.bg_circle_gray_empty);
                    }
                    if (addressHome != null) {
                        iv_home.setImageResource(R.drawable.bg_circle_gray_empty);
                    }
                    for (AddressBean i : addressList) {
                        i.isDelMode = true;
                        addrAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.view_company: //点击编辑/加入删除列表
                // In delete mode a tap toggles the company bean in delList and swaps the icon
                // between checked and empty; with no company address the tap does nothing.
                if (delMode) {
                    if (addressCompany != null) {
                        if (delList.contains(addressCompany)) {
                            delList.remove(addressCompany);
                            iv_company.setImageResource(R.drawable.bg_circle_gray_empty);
                        } else {
                            delList.add(addressCompany);
                            iv_company.setImageResource(R.drawable.icon_check);
                        }
                    }
                } else {
                    // The address goes back to the caller with result code 2 under the extra key
                    // address; with no company address the tap does nothing instead of opening the
                    // editor.
                    if (chooseMode) { //选择模式
                        if (addressCompany != null) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("address", addressCompany);
                            intent.putExtras(bundle);
                            setResult(2, intent);
                            finish();
                        }
                        return;
                    }

                    // A missing company address opens the editor with a fresh bean already typed
                    // as "1", so the edit screen receives it as the company entry.
                    if (addressCompany == null) {
                        AddressBean addressBean = new AddressBean();
                        addressBean.va_type = "1";
                        toEdit(addressBean);
                    } else {
                        toEdit(addressCompany);
                    }
                }
                break;
            case R.id.view_home: //点击编辑/加入删除列表
                // Same flow as the company row, using addressHome and type "0".
                if (delMode) {
                    if (addressHome != null) {
                        if (delList.contains(addressHome)) {
                            delList.remove(addressHome);
                            iv_home.setImageResource(R.drawable.bg_circle_gray_empty);
                        } else {
                            delList.add(addressHome);
                            iv_home.setImageResource(R.drawable.icon_check);
                        }
                    }
                } else {
                    if (chooseMode) { //选择模式
                        if (addressHome != null) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("address", addressHome);
                            intent.putExtras(bundle);
                            setResult(2, intent);
                            finish();
                        }
                        return;
                    }

                    if (addressHome == null) {
                        AddressBean addressBean = new AddressBean();
                        addressBean.va_type = "0";
                        toEdit(addressBean);
                    } else {
                        toEdit(addressHome);
                    }
                }
                break;
        }
    }

    /**
     * 执行删除
     */
    private void doDel() {
        // The first listener sends one delete request for every bean in delList, and each success
        // reloads the list; the second listener only dismisses the dialog.
        confirmAlert("提示", "确定要删除吗？", "取消", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (AddressBean i : delList) {
                    delAddress(i);
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 根据地址bean跳转开始编辑
     */
    private void toEdit(AddressBean addressBean) {
        // The bean travels as a Serializable extra under address; edits made there show up here
        // through the onResume reload.
        Intent i = new Intent(this, AddressEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("address", addressBean);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * 从服务器获取所有地址
     */
    private void getAddress() {
        // Nothing is requested when no user is cached in user_info_cache.sdf, so the screen keeps
        // its current content.
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            AddressQueryRequestModel addressQueryRequestModel = new AddressQueryRequestModel();
            addressQueryRequestModel.token = oldUserBean.token;
            // The type all asks for every address at once; home and company are separated out
            // locally below.
            addressQueryRequestModel.va_type = "all";
            AddressQueryRequest request = new AddressQueryRequest(addressQueryRequestModel);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    // The progress dialog is closed first in the handler, whatever the outcome.
                    cancelProgressDialog();

                    // An invalid request, a nonzero code and a parsing exception all end in the
                    // same error alert with the request's status message, leaving the previous
                    // data on screen.
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) { //查询地址成功

                                // Both fixed entries are reset before parsing so a removed home or
                                // company address does not linger in its row.
                                addressHome = null;
                                addressCompany = null;
                                addressList = new Gson().fromJson(request.getResponseObject().getJSONArray("data").toString(), new TypeToken<ArrayList<AddressBean>>() {
                                }.getType());
                                // Walking backwards lets remove(i) run without shifting entries
                                // still to be visited; for types [2,0,1] it visits index 2
                                // (company, removed), then index 1 (home, removed), leaving only
                                // the type 2 entry listed. If several entries share a type, the
                                // one with the lowest index wins, since it is assigned last.
                                for (int i = addressList.size() - 1; i >= 0; i--) {
                                    if (addressList.get(i).va_type.equals("0")) { //家的地址
                                        addressHome = addressList.get(i);
                                        addressList.remove(i);
                                    } else if (addressList.get(i).va_type.equals("1")) { //公司地址
                                        addressCompany = addressList.get(i);
                                        addressList.remove(i);
                                    }
                                }

                                // Prompt texts are set first and overwritten only for existing
                                // entries, so a missing type shows its prompt.
                                tv_home_address.setText("设置家的地址");
                                tv_home_contact.setText("设置联系方式");
                                tv_company_address.setText("设置公司地址");
                                tv_company_contact.setText("设置联系方式");
                                if (addressHome != null) {
                                    // The address line joins va_adr and va_adr_details with no
                                    // separator; the contact line is the mobile followed by the
                                    // contact name in parentheses.
                                    tv_home_address.setText(addressHome.va_adr + addressHome.va_adr_details);
                                    tv_home_contact.setText(addressHome.va_mobile + "(" + addressHome.va_man + ")");
                                }
                                if (addressCompany != null) {
                                    tv_company_address.setText(addressCompany.va_adr + addressCompany.va_adr_details);
                                    tv_company_contact.setText(addressCompany.va_mobile + "(" + addressCompany.va_man + ")");
                                }

                                // A reload always leaves delete mode and empties delList, so no
                                // selection carries over to the beans of a new response.
                                delMode = false;
                                view_del.setVisibility(View.GONE);
                                tv_manage.setText("管理");
                                tv_manage.setTextColor(getResources().getColor(R.color.colorblack));
                                iv_company.setImageResource(R.mipmap.icon_company);
                                iv_home.setImageResource(R.mipmap.icon_home);
                                for (AddressBean i : addressList) {
                                    i.isDelMode = false;
                                    i.isChoose = false;
                                }
                                delList.clear();
                                // The adapter must be re-pointed because Gson produced a new
                                // addressList instance.
                                addrAdapter.setData(addressList);
                                addrAdapter.notifyDataSetChanged();
                            } else {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                    }
                }
            });

            request.executeRequest(this);
        }
    }

    /**
     * 根据id删除地址
     */
    private void delAddress(AddressBean addressBean) {
        // Skips a null bean, and sends nothing when no user is cached.
        if (addressBean != null) {
            UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
            if (oldUserBean != null) {
                AddressDeleteRequestModel addressDeleteRequestModel = new AddressDeleteRequestModel();
                addressDeleteRequestModel.token = oldUserBean.token;
                // Only the token and the address's va_id are sent.
                addressDeleteRequestModel.va_id = addressBean.va_id;
                AddressDeleteRequest request = new AddressDeleteRequest(addressDeleteRequestModel);
                showProgressDialog();
                request.setRequestHandler(new BaseRequest.RequestHandler() {
                    @Override
                    public void requestFinished(BaseRequest request) {
                        cancelProgressDialog();

                        if (Helpers.isRequestValid(request)) {
                            try {
                                int code = request.getResponseObject().getInt("code");
                                if (code == 0) { //删除地址成功
                                    // A success reloads the whole list, which also exits delete
                                    // mode and empties delList.
                                    showSafeToast("删除地址成功");
                                    getAddress();
                                } else {
                                    errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                                }
                            } catch (Exception e) {
                                errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                            }
                        } else {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text), request.getErrorStatusMessage());
                        }
                    }
                });

                request.executeRequest(this);
            }
        }
    }

    /**
     * 地址列表页下面内容栏
     */
    class AddrAdapter extends RecyclerView.Adapter<AddrAdapter.MyViewHolder> {
        /**
         * Refers to the activity's current addressList itself, set again after every reload.
         */
        private List<AddressBean> addrBeans;

        public void setData(List<AddressBean> data) {
            this.addrBeans = data;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            View root;
            ImageView iv_item_choose;
            TextView tv_item_name, tv_item_phone, tv_item_addr;

            public MyViewHolder(View view) {
                super(view);
                root = view.findViewById(R.id.root);
                tv_item_addr = (TextView) view.findViewById(R.id.tv_item_addr);
                tv_item_name = (TextView) view.findViewById(R.id.tv_item_name);
                tv_item_phone = (TextView) view.findViewById(R.id.tv_item_phone);
                iv_item_choose = (ImageView) view.findViewById(R.id.iv_item_choose);
            }
        }

        @Override
        public AddrAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AddrAdapter.MyViewHolder holder = new AddrAdapter.MyViewHolder(LayoutInflater.from(AddressActivity.this).inflate(R.layout.item_addr, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final AddrAdapter.MyViewHolder holder, final int position) {
            holder.tv_item_addr.setText(addrBeans.get(position).va_adr + addrBeans.get(position).va_adr_details);

            // An empty contact name or mobile is shown as a prompt to fill it in.
            if (Helpers.isEmpty(addrBeans.get(position).va_man)) {
                holder.tv_item_name.setText("补充联系人");
            } else {
                holder.tv_item_name.setText(addrBeans.get(position).va_man);
            }

            if (Helpers.isEmpty(addrBeans.get(position).va_mobile)) {
                holder.tv_item_phone.setText("补充联系方式");
            } else {
                holder.tv_item_phone.setText(addrBeans.get(position).va_mobile);
            }

            // The check circle is visible only while the manage toggle has set the bean's
            // isDelMode flag.
            if (addrBeans.get(position).isDelMode) {
                holder.iv_item_choose.setVisibility(View.VISIBLE);
            } else {
                holder.iv_item_choose.setVisibility(View.GONE);
            }
            // Recycled holders may still show a check from another row, so the icon is set from
            // the delete list on every bind.
            holder.iv_item_choose.setImageResource(delList.contains(addrBeans.get(position)) ? R.drawable.icon_check : R.drawable.bg_circle_gray_empty);
            // The listener uses the position captured at bind time; in delete mode it toggles the
            // bean in delList and updates this holder's icon directly, otherwise it returns the
            // bean as result code 2 in choose mode or opens the editor.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delMode) {
                        if (delList.contains(addrBeans.get(position))) {
                            delList.remove(addrBeans.get(position));
                            holder.iv_item_choose.setImageResource(R.drawable.bg_circle_gray_empty);
                        } else {
                            delList.add(addrBeans.get(position));
                            holder.iv_item_choose.setImageResource(R.drawable.icon_check);
                        }
                    } else {
                        if (chooseMode) { //选择模式
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("address", addrBeans.get(position));
                            intent.putExtras(bundle);
                            setResult(2, intent);
                            finish();
                            return;
                        }

                        toEdit(addrBeans.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports no rows while no list has been set.
            if (addrBeans != null) {
                return addrBeans.size();
            } else {
                return 0;
            }
        }
    }
}

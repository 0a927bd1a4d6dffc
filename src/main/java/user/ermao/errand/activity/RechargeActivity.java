/*
 * Shows the recharge plans as a two-column grid of tiles and passes the chosen amount to
 * PaymentActivity. onCreate builds the views, then initData attaches an empty adapter and asks the
 * server for plans. The adapter is given a fresh list when the reply arrives. Clicking a tile
 * highlights it through the shared holders list and sets the activity's vrs_id and money fields.
 * The text watcher on the amount box also writes money. toPay reads both fields when the recharge
 * button is pressed.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import user.ermao.errand.R;
import user.ermao.errand.SDApplication;
import user.ermao.errand.bean.RechargeBean;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.RechargePlanRequest;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

/**
 * The inner RechargeAdapter is a non-static inner class, so it writes straight into this
 * activity's et_money, vrs_id, money and holders.
 */
public class RechargeActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_protocol;//充值协议
    private ImageView iv_back;//返回
    private EditText et_money;
    private Button btn_recharge;
    private RecyclerView rv_recharge;

    private ArrayList<RechargeBean> rechargeBeans;
    private RechargeAdapter rechargeAdapter;
    /**
     * Amount handed to the payment screen. Both the text watcher and tile clicks write it, so
     * whichever of the two ran last decides the value.
     */
    private String money;
    /**
     * Plan id of the clicked tile, or "0" for the free-entry tile. It stays null until some tile
     * has been clicked.
     */
    private String vrs_id;
    /**
     * Every holder passed to onBindViewHolder is kept here. A tile click walks the whole list to
     * turn every tile gray before highlighting the clicked one.
     */
    private ArrayList<RechargeAdapter.MyViewHolder> holders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initView();
        // Must run after initView, because initData calls setAdapter on rv_recharge, which
        // initView assigns.
        initData();
    }

    public void initView() {

        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        tv_protocol.setOnClickListener(this);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        et_money = (EditText) findViewById(R.id.et_money);
        btn_recharge = (Button) findViewById(R.id.btn_recharge);
        btn_recharge.setOnClickListener(this);

        et_money.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps money in step with the free-entry box on every edit. This also covers
                // typing after the free-entry tile was clicked, when money was copied from the box
                // once.
                money = editable.toString();
            }
        });

        rv_recharge = (RecyclerView) findViewById(R.id.rv_recharge);
        /**
         * 设置布局管理器
         */
        rv_recharge.setLayoutManager(new GridLayoutManager(this, 2));
        /**
         * 设置添加或删除item时的动画，这里使用默认动画
         */
        rv_recharge.setItemAnimator(new DefaultItemAnimator());

    }

    public void initData() {
        rechargeBeans = new ArrayList<>();
        rechargeAdapter = new RechargeAdapter();
        // The adapter keeps a reference to this empty list, so the grid shows nothing until
        // getRechargePlan swaps in the server's list.
        rechargeAdapter.setData(rechargeBeans);
        rv_recharge.setAdapter(rechargeAdapter);
        getRechargePlan();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recharge:
                toPay();
                break;
            case R.id.tv_protocol:
                Intent intentT = new Intent(RechargeActivity.this, WebViewActivity.class);
                intentT.putExtra("linkUrl", "https://api.errand.example/html/recharge.html");
                startActivity(intentT);
                break;
            case R.id.iv_back:
                onBackPressed();
                break;

        }
    }

    public void toPay() {
        // Only money is checked. vrs_id is sent as it stands, which may still be null if no tile
        // was clicked.
        if (Helpers.isEmpty(money)) {
            showSafeToast("金额不能为空");
        } else {
            Intent intent = new Intent(this, PaymentActivity.class);
            intent.putExtra("flag", "Recharge");
            intent.putExtra("vrs_id", vrs_id);
            intent.putExtra("money", money);
            startActivity(intent);
        }
    }

    private void getRechargePlan() {
        // The plan request needs the cached login token. With no cached user, nothing is requested
        // and the grid stays empty.
        UserBean oldUserBean = (UserBean) FileManager.getObject(
                "user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            CommonRequestModel model = new CommonRequestModel();
            model.token = oldUserBean.token;

            RechargePlanRequest request = new RechargePlanRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();

                    if (Helpers.isRequestValid(request)) {
                        int code;
                        try {
                            // Only code 0 fills the grid. Any other code, a JSON failure (caught
                            // by the broad catch) or an invalid request shows the same error
                            // alert.
                            code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                // Gson builds a new list object, so the adapter still holds the
                                // old empty list until setData is called below.
                                rechargeBeans = new Gson().fromJson(
                                        request.getResponseObject().getJSONArray("data").toString(),
                                        new TypeToken<ArrayList<RechargeBean>>() {
                                        }.getType());
                                // 末尾追加一个空项，作为“其他金额”
                                RechargeBean rb = new RechargeBean();
                                // The appended bean has an empty vrs_money. onBindViewHolder shows
                                // it as "其他金额" ("other amount"), and a click on it opens free
                                // entry. Example: 3 plans from the server give 4 tiles.
                                rechargeBeans.add(rb);
                                // Holders from the earlier binding are dropped.
                                // notifyDataSetChanged causes a rebind that adds the current ones
                                // again.
                                holders.clear();
                                rechargeAdapter.setData(rechargeBeans);
                                rechargeAdapter.notifyDataSetChanged();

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
            request.executeRequest(RechargeActivity.this);
        }
    }


    class RechargeAdapter extends RecyclerView.Adapter<RechargeAdapter.MyViewHolder> {

        private List<RechargeBean> rechargeBeanList;

        public void setData(List<RechargeBean> rechargeBeans) {
            rechargeBeanList = rechargeBeans;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(RechargeActivity.this).inflate(R.layout.item_recharge, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            // An empty vrs_money marks the free-entry tile. Otherwise both amounts are shown on
            // two lines. Example: vrs_money "100" with vrs_gift_money "20" shows "充100" over
            // "送20".
            if (Helpers.isEmpty(rechargeBeanList.get(position).vrs_money)) {
                holder.tv_item_money.setText("其他金额");
            } else {
                holder.tv_item_money.setText("充" + rechargeBeanList.get(position).vrs_money + "\n送" + rechargeBeanList.get(position).vrs_gift_money);
            }
            // Added on every bind, including rebinding a recycled holder.
            holders.add(holder);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The loop variable hides the outer holder only inside the loop. After the
                    // loop, holder again means the holder this listener was bound to, so that tile
                    // alone turns blue.
                    for (MyViewHolder holder : holders) {
                        holder.root.setBackgroundResource(R.drawable.bg_round_gray);
                        holder.tv_item_money.setTextColor(getResources().getColor(R.color.colorblack));
                    }
                    holder.root.setBackgroundResource(R.drawable.bg_round_blue);
                    holder.tv_item_money.setTextColor(getResources().getColor(R.color.colorwhite));
                    // position is the value captured when this listener was set, and it indexes
                    // the same list the tile was drawn from.
                    if (Helpers.isEmpty(rechargeBeanList.get(position).vrs_money)) {
                        et_money.setVisibility(View.VISIBLE);
                        // The free-entry tile uses plan id "0". money takes whatever is in the box
                        // now, and the text watcher updates it on later edits.
                        vrs_id = "0";
                        money = et_money.getText().toString();
                    } else {
                        // A preset plan hides the box and takes both id and amount from the plan,
                        // so earlier typed text no longer counts.
                        et_money.setVisibility(View.GONE);
                        vrs_id = rechargeBeanList.get(position).vrs_id;
                        money = rechargeBeanList.get(position).vrs_money;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // getItemCount returns 0 if setData was never called.
            return rechargeBeanList != null ? rechargeBeanList.size() : 0;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tv_item_money;
            View root;

            public MyViewHolder(View view) {
                super(view);
                root = view.findViewById(R.id.root);
                tv_item_money = (TextView) view.findViewById(R.id.tv_item_money);
            }
        }
    }
}

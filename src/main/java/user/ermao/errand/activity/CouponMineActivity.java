/*
 * Lists the user's coupons in two tabs. When opened with a vc_type extra, it also works as a
 * picker that returns the tapped coupon. Each tab tap recolours the tab labels, stores status and
 * calls getMyCoupon, which sends the cached user's token with that status and vc_type. A zero
 * response code replaces the list held by CouponAdapter and passes the status along; the status
 * picks the row background and whether rows can be picked. An empty list swaps the RecyclerView
 * for the empty placeholder.
 */
package user.ermao.errand.activity;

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
import user.ermao.errand.bean.CouponMineBean;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.CouponMineRequest;
import user.ermao.errand.requests.model.CouponMineRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class CouponMineActivity extends BaseActivity implements View.OnClickListener {
    private View view_no_coupon;
    private ImageView iv_back;
    private TextView tv_can_use;
    private TextView tv_used;
    private RecyclerView rv_coupon;

    private ArrayList<CouponMineBean> couponMine;
    private CouponAdapter couponAdapter;
    /**
     * Current tab: 0 on open and after tapping the can-use tab, 1 after tapping the used tab.
     */
    private int status = 0;
    /**
     * -1 means no vc_type extra was given, which is browse mode. Any other value is sent with the
     * request and enables picking in the adapter.
     */
    private int vc_type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_mine);
        initView();
        initData();
    }

    /**
     * 初始化控件
     */
    public void initView() {
        view_no_coupon = findViewById(R.id.view_no_coupon);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_can_use = (TextView) findViewById(R.id.tv_can_use);
        tv_can_use.setOnClickListener(this);
        tv_used = (TextView) findViewById(R.id.tv_used);
        tv_used.setOnClickListener(this);

        rv_coupon = (RecyclerView) findViewById(R.id.rv_coupon);
        //设置布局管理器
        rv_coupon.setLayoutManager(new LinearLayoutManager(this));
        //设置增加或删除条目的动画
        rv_coupon.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * 初始化数据
     */
    public void initData() {
        vc_type = getIntent().getIntExtra("vc_type", -1);
        // The adapter starts with an empty list, so it shows no rows until the first response
        // arrives.
        couponMine = new ArrayList<>();
        couponAdapter = new CouponAdapter();
        couponAdapter.setData(couponMine);
        rv_coupon.setAdapter(couponAdapter);
        getMyCoupon(status, vc_type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.tv_can_use:
                tv_can_use.setTextColor(getResources().getColor(R.color.colorblack));
                tv_used.setTextColor(getResources().getColor(R.color.default_gray));
                status = 0;
                getMyCoupon(status, vc_type);
                break;

            case R.id.tv_used:
                tv_used.setTextColor(getResources().getColor(R.color.colorblack));
                tv_can_use.setTextColor(getResources().getColor(R.color.default_gray));
                status = 1;
                getMyCoupon(status, vc_type);
                break;
        }
    }

    /**
     * The vc_type parameter shadows the field but always receives the field's value. The user is
     * read from the cache on every call, and with no cached user nothing happens. No progress
     * dialog is used, so the old rows stay visible while loading.
     */
    private void getMyCoupon(final int vc_status, int vc_type) {
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            CouponMineRequestModel model = new CouponMineRequestModel();
            model.token = oldUserBean.token;
            model.vc_status = vc_status;
            model.vc_type = vc_type;

            CouponMineRequest request = new CouponMineRequest(model);
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                // The response array replaces couponMine with a new list, and the
                                // adapter only sees that list through setData below.
                                couponMine = new Gson().fromJson(request.getResponseObject().getJSONArray("data").toString(), new TypeToken<ArrayList<CouponMineBean>>(){}.getType());
                                if (couponMine != null && couponMine.size() > 0) {
                                    view_no_coupon.setVisibility(View.GONE);
                                    rv_coupon.setVisibility(View.VISIBLE);

                                    // Status reaches the adapter only here, together with the
                                    // rows, so the two always match.
                                    couponAdapter.setData(couponMine);
                                    couponAdapter.setStatus(vc_status);
                                    couponAdapter.notifyDataSetChanged();
                                } else {
                                    // On an empty result the adapter keeps its previous rows and
                                    // status; they are only hidden behind the placeholder.
                                    view_no_coupon.setVisibility(View.VISIBLE);
                                    rv_coupon.setVisibility(View.GONE);
                                }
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

    // 我的优惠券列表的Adapter
    class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.MyViewHolder> {
        private List<CouponMineBean> couponMineBeanList;
        /**
         * Tab of the rows being shown: 0 draws the blue background and allows picking, and any
         * other value draws gray.
         */
        private int status = 0;

        public void setData(List<CouponMineBean> couponMineBeanList) {
            this.couponMineBeanList = couponMineBeanList;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * 创建ViewHolder
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //填充布局
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(CouponMineActivity.this).inflate(R.layout.item_coupon_mine, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            if (status == 0) {
                holder.root.setBackgroundResource(R.drawable.bg_round_blue);
            } else {
                holder.root.setBackgroundResource(R.drawable.bg_round_gray);
            }
            // Each row shows only the amount and start date; vc_id is used only when the row is
            // picked.
            holder.tv_item_money.setText(couponMineBeanList.get(position).ct_money);
            holder.tv_item_time.setText(couponMineBeanList.get(position).ct_start_date);

            // 给每个优惠券Item设置监听器，点击时将结果返回
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picker mode and usable coupons only. Result code 2 carries vc_id and
                    // ct_money, so the caller must check for 2 rather than RESULT_OK.
                    if (vc_type != -1 && status == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("vc_id", couponMineBeanList.get(position).vc_id);
                        intent.putExtra("ct_money", couponMineBeanList.get(position).ct_money);
                        setResult(2, intent);
                        finish();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Null-guarded, so an adapter without a list reports zero rows instead of throwing.
            return couponMineBeanList != null ? couponMineBeanList.size() : 0;
        }

        /**
         * Holds the row's three views, found once at inflation, so rebinding a recycled row skips
         * the lookups.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView tv_item_money;
            TextView tv_item_time;

            public MyViewHolder(View view) {
                super(view);
                root = view.findViewById(R.id.root);
                tv_item_money = (TextView) view.findViewById(R.id.tv_item_money);
                tv_item_time = (TextView) view.findViewById(R.id.tv_item_time);
            }
        }
    }
}

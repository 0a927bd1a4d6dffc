/*
 * Shows the coupons on offer to the logged-in user and lets them claim one by tapping its row.
 * onCreate wires the views first, then initData attaches an adapter backed by an empty list and
 * fetches the plans; the parsed response replaces couponPlan and is handed to the adapter. Tapping
 * a row calls pickCoupon with that row's ct_id and view; on success the view turns grey and
 * matching entries in couponPlan get is_take = 1. Both requests run only when a cached UserBean is
 * found, and they send its token.
 */
package user.ermao.errand.activity;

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
import user.ermao.errand.bean.CouponPlanBean;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.CouponPickRequest;
import user.ermao.errand.requests.CouponPlanRequest;
import user.ermao.errand.requests.model.CommonRequestModel;
import user.ermao.errand.requests.model.CouponPickRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class CouponPlanActivity extends BaseActivity implements View.OnClickListener{
    private ImageView iv_back;
    private RecyclerView rv_coupon;
    private CouponAdapter couponAdapter;
    /**
     * The list the adapter shows: getCouponPlan replaces it whole, and pickCoupon edits its
     * entries in place, so it must stay the same object the adapter holds.
     */
    private ArrayList<CouponPlanBean> couponPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_plan);
        // initView must run before initData, because initData sets the adapter on rv_coupon, which
        // only initView looks up.
        initView();
        initData();
    }

    public void initView(){
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        rv_coupon = (RecyclerView) findViewById(R.id.rv_coupon);
        rv_coupon.setLayoutManager(new LinearLayoutManager(this));
        rv_coupon.setItemAnimator(new DefaultItemAnimator());
    }

    public void initData(){
        couponPlan = new ArrayList<CouponPlanBean>();
        couponAdapter = new CouponAdapter();
        // The adapter starts with an empty list, so the RecyclerView shows zero rows until the
        // response arrives.
        couponAdapter.setData(couponPlan);
        rv_coupon.setAdapter(couponAdapter);
        getCouponPlan();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Reads the cached user from file; if there is none, no request is made and no dialog shows,
     * so the list stays empty. Otherwise the token is sent and a progress dialog covers the wait.
     */
    private void getCouponPlan() {
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            CommonRequestModel model = new CommonRequestModel();
            model.token = oldUserBean.token;
            CouponPlanRequest request = new CouponPlanRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {

                @Override
                public void requestFinished(BaseRequest request) {
                    // The dialog is dismissed before any branch runs, so it closes on success and
                    // on every failure.
                    cancelProgressDialog();
                    // All three failures (an invalid request, a nonzero code, or an exception
                    // while parsing) show the same error alert with the request's error status
                    // message.
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                // Gson needs the TypeToken to build an ArrayList of CouponPlanBean
                                // rather than raw maps. Both the field and the adapter then point
                                // at the new list, which is why pickCoupon's in-place update
                                // reaches the rows on screen. For example, a data array of 3 items
                                // gives getItemCount 3 after the notify call.
                                couponPlan = new Gson().fromJson(request.getResponseObject().getJSONArray("data").toString(),
                                        new TypeToken<ArrayList<CouponPlanBean>>(){}.getType());
                                couponAdapter.setData(couponPlan);
                                couponAdapter.notifyDataSetChanged();

                            } else {
                                errorAlert(SDApplication.getAppContext()
                                                .getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    /**
     * ct_id and view are final so the callback can use them after this method returns. The same
     * cached-user check applies: with no user, a tap does nothing.
     */
    private void pickCoupon(final String ct_id, final View view){
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            CouponPickRequestModel model = new CouponPickRequestModel();
            model.token = oldUserBean.token;
            model.ct_id = ct_id;
            CouponPickRequest request = new CouponPickRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {

                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("领取成功！");
                                // Only the tapped view is recoloured directly; no notify call is
                                // made, so other rows are not rebound.
                                view.setBackgroundResource(R.drawable.bg_round_gray);
                                // The plan is marked taken too, so a rebind keeps the row grey.
                                for (CouponPlanBean plan : couponPlan) {
                                    if (ct_id.equals(plan.ct_id)) plan.is_take = 1;
                                }
                            } else {
                                errorAlert(SDApplication.getAppContext()
                                                .getString(R.string.error_text),
                                        request.getErrorStatusMessage());
                            }
                        } catch (Exception e) {
                            errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                    request.getErrorStatusMessage());
                        }
                    } else {
                        errorAlert(SDApplication.getAppContext().getString(R.string.error_text),
                                request.getErrorStatusMessage());
                    }
                }
            });
            request.executeRequest(this);
        }
    }

    /**
     * Holds a reference to the list given by setData, with no copy made, so a caller must call
     * notifyDataSetChanged after setData for the change to show, as getCouponPlan does.
     */
    class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.MyViewHolder> {

        private List<CouponPlanBean> couponPlanBeanList;

        public void setData(List<CouponPlanBean> couponPlanBeanList){
            this.couponPlanBeanList = couponPlanBeanList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(CouponPlanActivity.this)
                    .inflate(R.layout.item_coupon_plan, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // An is_take of 0 gives a blue row; any other value gives grey.
            if (couponPlanBeanList.get(position).is_take == 0){
                holder.root.setBackgroundResource(R.drawable.bg_round_blue);
            }else {
                holder.root.setBackgroundResource(R.drawable.bg_round_gray);
            }
            holder.tv_item_money.setText(couponPlanBeanList.get(position).ct_money);
            holder.tv_item_des.setText(couponPlanBeanList.get(position).ct_start_date
                    + " ~ " + couponPlanBeanList.get(position).ct_end_date);
            // The listener is set again on each bind because holders are recycled across
            // positions. The click sends the pick request for the bound position's ct_id and
            // passes the row view so that a success can grey it.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickCoupon(couponPlanBeanList.get(position).ct_id, holder.root);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 while no list has been set, so the RecyclerView can lay out before
            // setData.
            return couponPlanBeanList != null ? couponPlanBeanList.size() : 0;
        }

        /**
         * Looks up the row's views once per inflated layout, so binding does not search the view
         * tree again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView tv_item_money;
            TextView tv_item_des;

            public MyViewHolder(View view) {
                super(view);
                root = view.findViewById(R.id.root);
                tv_item_money = (TextView) view.findViewById(R.id.tv_item_money);
                tv_item_des = (TextView) view.findViewById(R.id.tv_item_des);
            }
        }
    }
}

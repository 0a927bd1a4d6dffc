/*
 * Lists the signed-in user's errand orders, filtered by a status code, and lets the user page
 * through them and open, pay, reorder, cancel or review an order. A tab click or each onResume
 * sets flag and currentPage and calls getOrderList. getOrderList reads the cached user token,
 * posts an OrderListRequest and, in its callback, rebuilds or extends orderBeans. OrderAdapter
 * shares that same list, and its last row is a placeholder bean whose tap raises currentPage and
 * fetches the next page. delOrder sends an OrderCancelRequest and then reloads page 1 of the
 * current filter.
 */
package user.ermao.errand.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import user.ermao.errand.bean.OrderBean;
import user.ermao.errand.bean.UserBean;
import user.ermao.errand.requests.BaseRequest;
import user.ermao.errand.requests.OrderCancelRequest;
import user.ermao.errand.requests.OrderListRequest;
import user.ermao.errand.requests.model.OrderCancelRequestModel;
import user.ermao.errand.requests.model.OrderListRequestModel;
import user.ermao.errand.utils.FileManager;
import user.ermao.errand.utils.Helpers;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back;
    private TextView tv_all;
    private TextView tv_no_pay;
    private TextView tv_no_answer;
    private TextView tv_underway;
    private TextView tv_over;
    private RecyclerView rv_order;
    /**
     * Backing list for the adapter; initData replaces it with a new list, and getOrderList
     * otherwise changes it in place, which is why notifyDataSetChanged follows each change.
     */
    private ArrayList<OrderBean> orderBeans;
    private OrderAdapter orderAdapter;
    /**
     * Sent unchanged as order_status in the list request, and read again by the load-more row and
     * by delOrder's reload, so those reloads stay on the filter of the highlighted tab.
     */
    private int flag = -1; //-1 全部  0-待支付  1-待接单  2-进行中  4-已完成  5-已取消
    /**
     * 1-based page for the next request; reset to 1 whenever the filter changes or after a cancel,
     * and raised by one only from the load-more row.
     */
    private int currentPage = 1;
    private TextView tv_has_cancel;

    /**
     * Only binds views here; loading waits for onResume, so it also runs on every return to this
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rebuilds the list and adapter and reloads page 1 with the flag from the
        // launching intent, so a tab picked by click before leaving the screen gives way to the
        // intent's value on return.
        initData();
    }

    public void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        tv_all = (TextView) findViewById(R.id.tv_all);
        tv_no_pay = (TextView) findViewById(R.id.tv_no_pay);
        tv_no_answer = (TextView) findViewById(R.id.tv_no_answer);
        tv_underway = (TextView) findViewById(R.id.tv_underway);
        tv_over = (TextView) findViewById(R.id.tv_over);
        tv_all.setOnClickListener(this);
        tv_no_pay.setOnClickListener(this);
        tv_no_answer.setOnClickListener(this);
        tv_underway.setOnClickListener(this);
        tv_over.setOnClickListener(this);

        tv_has_cancel = (TextView) findViewById(R.id.tv_has_cancel);
        tv_has_cancel.setOnClickListener(this);

        rv_order = (RecyclerView) findViewById(R.id.rv_order);
        rv_order.setLayoutManager(new LinearLayoutManager(this));
        rv_order.setItemAnimator(new DefaultItemAnimator());
    }

    public void initData() {
        // A new list and adapter are made each time, so rows shown before the resume vanish even
        // before the first response arrives.
        orderBeans = new ArrayList<>();

        orderAdapter = new OrderAdapter();
        orderAdapter.setData(orderBeans);
        rv_order.setAdapter(orderAdapter);

        // A missing extra gives -1, the all-orders filter.
        flag = getIntent().getIntExtra("flag", -1);

        initColor(flag);
        currentPage = 1;
        getOrderList(flag, currentPage);
    }

    /**
     * Paints every tab black, then paints only the tab matching id in the home colour; an id with
     * no case, such as 3, leaves all six tabs black.
     */
    public void initColor(int id) {
        tv_all.setTextColor(getResources().getColor(R.color.colorblack));
        tv_no_pay.setTextColor(getResources().getColor(R.color.colorblack));
        tv_no_answer.setTextColor(getResources().getColor(R.color.colorblack));
        tv_underway.setTextColor(getResources().getColor(R.color.colorblack));
        tv_over.setTextColor(getResources().getColor(R.color.colorblack));
        tv_has_cancel.setTextColor(getResources().getColor(R.color.colorblack));
        switch (id) {
            case -1:
                tv_all.setTextColor(getResources().getColor(R.color.colorHome));
                break;
            case 0:
                tv_no_pay.setTextColor(getResources().getColor(R.color.colorHome));
                break;
            case 1:
                tv_no_answer.setTextColor(getResources().getColor(R.color.colorHome));
                break;
            case 2:
                tv_underway.setTextColor(getResources().getColor(R.color.colorHome));
                break;
            case 4:
                tv_over.setTextColor(getResources().getColor(R.color.colorHome));
                break;
            case 5:
                tv_has_cancel.setTextColor(getResources().getColor(R.color.colorHome));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each filter tab sets flag, repaints the tabs and restarts at page 1; page 1 makes the
        // getOrderList callback clear the list when its response comes back.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_all:
                flag = -1;
                initColor(flag);
                currentPage = 1;
                getOrderList(flag, currentPage);
                break;
            case R.id.tv_has_cancel:
                flag = 5;
                initColor(flag);
                currentPage = 1;
                getOrderList(flag, currentPage);
                break;
            case R.id.tv_no_answer:
                flag = 1;
                initColor(flag);
                currentPage = 1;
                getOrderList(flag, currentPage);
                break;
            case R.id.tv_no_pay:
                flag = 0;
                initColor(flag);
                currentPage = 1;
                getOrderList(flag, currentPage);
                break;
            case R.id.tv_over:
                flag = 4;
                initColor(flag);
                currentPage = 1;
                getOrderList(flag, currentPage);
                break;
            case R.id.tv_underway:
                flag = 2;
                initColor(flag);
                currentPage = 1;
                getOrderList(flag, currentPage);
                break;
        }
    }

    /**
     * Does nothing, and shows no progress dialog, when no user is cached in user_info_cache.sdf,
     * since the token for the request comes from there. The progress dialog opened here is closed
     * first thing in the callback on every path.
     */
    private void getOrderList(int order_status, final int page) {
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            OrderListRequestModel model = new OrderListRequestModel();
            model.token = oldUserBean.token;
            model.order_status = order_status;
            model.page = page;

            OrderListRequest request = new OrderListRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    // Invalid requests, non-zero codes and any exception while parsing, such as a
                    // missing data array, all end in the same error alert built from
                    // request.getErrorStatusMessage().
                    if (Helpers.isRequestValid(request)) {
                        try {
                            // The list is cleared before the response code is checked, and the
                            // adapter is told at once, so a refused first page leaves no stale rows.
                            if (page == 1) {
                                orderBeans.clear();
                                orderAdapter.notifyDataSetChanged();
                            }
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                Gson g = new Gson();
                                // Gson maps the data array to OrderBean objects through the
                                // TypeToken, because a generic ArrayList type can't be passed as a
                                // plain class.
                                ArrayList<OrderBean> newOrderBeans = g.fromJson(request.getResponseObject().getJSONArray("data").toString(), new TypeToken<ArrayList<OrderBean>>() {
                                }.getType());
                                // drop the trailing "load more" placeholder before appending the next page
                                for (int i = orderBeans.size() - 1; i >= 0; i--) {
                                    if (Helpers.isEmpty(orderBeans.get(i).ot_number)) {
                                        orderBeans.remove(i);
                                    }
                                }
                                orderBeans.addAll(newOrderBeans);
                                // The placeholder is only added when the list holds at least one
                                // order, so an empty first page shows no load-more row. An empty
                                // later page still gets the placeholder back, and each further tap
                                // asks for the next page number.
                                if (orderBeans.size() > 0) {
                                    OrderBean orderBean = new OrderBean();
                                    orderBeans.add(orderBean);
                                }
                                // Re-setting the same list changes nothing; notifyDataSetChanged
                                // redraws everything because the list may have both lost and
                                // gained rows.
                                orderAdapter.setData(orderBeans);
                                orderAdapter.notifyDataSetChanged();
                            } else {
                                errorAlert(SDApplication.getAppContext()
                                        .getString(R.string.error_text), request.getErrorStatusMessage());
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
            request.executeRequest(OrderListActivity.this);
        }
    }

    /**
     * Sends an OrderCancelRequest for ot_number with the cached token; like getOrderList, it does
     * nothing when no user is cached.
     */
    private void delOrder(String ot_number) {
        UserBean oldUserBean = (UserBean) FileManager.getObject("user_info_cache.sdf", SDApplication.context);
        if (oldUserBean != null) {
            OrderCancelRequestModel model = new OrderCancelRequestModel();
            model.token = oldUserBean.token;
            model.ot_number = ot_number;

            OrderCancelRequest request = new OrderCancelRequest(model);
            showProgressDialog();
            request.setRequestHandler(new BaseRequest.RequestHandler() {
                @Override
                public void requestFinished(BaseRequest request) {
                    cancelProgressDialog();
                    if (Helpers.isRequestValid(request)) {
                        try {
                            int code = request.getResponseObject().getInt("code");
                            if (code == 0) {
                                showSafeToast("删除订单成功");
                                // On success the current filter is reloaded from page 1, which
                                // clears the list, so the rows reflect the server's state after
                                // the cancel.
                                currentPage = 1;
                                getOrderList(flag, currentPage);
                            } else {
                                errorAlert(SDApplication.getAppContext()
                                        .getString(R.string.error_text), request.getErrorStatusMessage());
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
            request.executeRequest(OrderListActivity.this);
        }
    }

    /**
     * Renders each OrderBean as an order card, except a bean whose ot_number Helpers.isEmpty
     * reports as empty, which renders as the load-more row.
     */
    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {
        private List<OrderBean> orderBeans;

        /**
         * Keeps a reference to the caller's list, not a copy, so the activity's later clear and
         * add calls show up after notifyDataSetChanged.
         */
        public void setData(List<OrderBean> orderBeans) {
            this.orderBeans = orderBeans;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder = new MyViewHolder(LayoutInflater.from(OrderListActivity.this)
                    .inflate(R.layout.item_order, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Holders are recycled between both row kinds, so each branch sets the visibility of
            // both view_data and view_load explicitly.
            if (Helpers.isEmpty(orderBeans.get(position).ot_number)) {
                holder.view_data.setVisibility(View.GONE);
                holder.view_load.setVisibility(View.VISIBLE);

                holder.view_load.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // currentPage is raised before the request and is not rolled back if the
                        // request fails, so the next tap asks for the page after it.
                        currentPage += 1;
                        getOrderList(flag, currentPage);
                    }
                });
            } else {
                holder.view_data.setVisibility(View.VISIBLE);
                holder.view_load.setVisibility(View.GONE);
                holder.tv_order_time.setText(orderBeans.get(position).ot_sysdate);

                holder.tv_end_address.setText(orderBeans.get(position).ot_end_adr);
                holder.tv_start_address.setText(orderBeans.get(position).ot_start_adr);

                holder.tv_phone.setText(orderBeans.get(position).ot_end_mobile);

                // Button text and view_address visibility are reset first, because a recycled
                // holder may carry the values set for a pay-pending order or a type 4 order.
                holder.tv_new_order.setText("再来一单");
                holder.view_address.setVisibility(View.VISIBLE);
                String type = "";
                // ot_type picks the type label and the field captions; any value other than 1 to 4
                // leaves the type text empty.
                switch (orderBeans.get(position).ot_type) {
                    case 1:
                        type = "帮我买";
                        holder.tv_start_address_flag.setText("购买地点");
                        holder.tv_end_address_flag.setText("收货地址");
                        holder.tv_phone_flag.setText("收货电话");
                        break;
                    case 2:
                        type = "帮我送";
                        holder.tv_start_address_flag.setText("发货地址");
                        holder.tv_end_address_flag.setText("收货地址");
                        holder.tv_phone_flag.setText("收货电话");
                        break;
                    case 3:
                        type = "帮我取";
                        holder.tv_start_address_flag.setText("取货地址");
                        holder.tv_end_address_flag.setText("收货地址");
                        holder.tv_phone_flag.setText("收货电话");
                        break;
                    case 4:
                        type = "帮我排";
                        // Type 4 has only one place, so the whole start-address block is hidden.
                        holder.view_address.setVisibility(View.GONE);
                        holder.tv_start_address_flag.setText("");
                        holder.tv_end_address_flag.setText("排队地点");
                        holder.tv_phone_flag.setText("联系电话");
                        break;
                }
                holder.tv_type.setText(type);

                // Defaults before the status switch: reorder and cancel buttons shown, review
                // button hidden. Each status case then hides what doesn't apply, and status 3
                // keeps the defaults.
                holder.tv_new_order.setVisibility(View.VISIBLE);
                holder.tv_del_order.setVisibility(View.VISIBLE);
                holder.tv_comment.setVisibility(View.GONE);
                String status = "";
                switch (orderBeans.get(position).ot_status) {
                    case 0:
                        status = "待支付";
                        holder.tv_new_order.setText("去支付");
                        break;
                    case 1:
                        status = "待接单";
                        holder.tv_new_order.setVisibility(View.GONE);
                        holder.tv_del_order.setVisibility(View.GONE);
                        break;
                    case 2:
                        status = "进行中";
                        holder.tv_new_order.setVisibility(View.GONE);
                        holder.tv_del_order.setVisibility(View.GONE);
                        break;
                    case 3:
                        status = "待收货";
                        break;
                    case 4:
                        status = "已完成";
                        holder.tv_del_order.setVisibility(View.GONE);
                        // The review button appears only on a completed order whose ot_is_assess
                        // is 0.
                        if (orderBeans.get(position).ot_is_assess == 0) {
                            holder.tv_comment.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 5:
                        status = "已取消";
                        holder.tv_new_order.setVisibility(View.GONE);
                        break;
                }
                holder.tv_status.setText(status);

                // Listeners read orderBeans.get(position) when clicked, using the position
                // captured at bind time.
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(OrderListActivity.this, OrderDetail2Activity.class);
                        intent.putExtra("ot_number", orderBeans.get(position).ot_number);
                        startActivity(intent);
                    }
                });

                holder.tv_new_order.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action is chosen from the button's current text, which the status
                        // switch sets to the pay label only for status 0. That path opens
                        // PaymentActivity with flag PayAgain. Any other text broadcasts new_order
                        // locally with the order type and closes this screen.
                        if (holder.tv_new_order.getText().toString().equals("去支付")) {
                            Intent intent = new Intent(OrderListActivity.this, PaymentActivity.class);
                            intent.putExtra("ot_number", orderBeans.get(position).ot_number);
                            intent.putExtra("flag", "PayAgain");
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent("new_order");
                            intent.putExtra("order_type", orderBeans.get(position).ot_type);
                            LocalBroadcastManager.getInstance(OrderListActivity.this).sendBroadcast(intent);
                            finish();
                        }
                    }
                });

                holder.tv_del_order.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // confirmAlert gets a title, a message and two button labels. The first
                        // listener passed runs delOrder for this row and dismisses, and the second
                        // only dismisses.
                        confirmAlert("提示",
                                "确定要删除吗？",
                                "取消",
                                "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        delOrder(orderBeans.get(position).ot_number);
                                        dialogInterface.dismiss();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                    }
                });

                holder.tv_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(OrderListActivity.this, CommentActivity.class);
                        intent.putExtra("ot_number", orderBeans.get(position).ot_number);
                        intent.putExtra("ot_rm_name", orderBeans.get(position).ot_rm_name);
                        intent.putExtra("ot_rm_mobile", orderBeans.get(position).ot_rm_mobile);
                        intent.putExtra("rm_img", orderBeans.get(position).rm_img);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 while the list is still null, before setData is called.
            return orderBeans != null ? orderBeans.size() : 0;
        }

        /**
         * Looks up every view of item_order once per holder, so binding avoids repeated
         * findViewById calls.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView tv_order_time;
            TextView tv_start_address, tv_end_address;
            TextView tv_phone;
            TextView tv_type;
            TextView tv_status;
            TextView tv_new_order;
            TextView tv_del_order;
            TextView tv_start_address_flag, tv_end_address_flag, tv_phone_flag;
            View view_address;
            View view_data;
            View view_load;
            TextView tv_comment;

            public MyViewHolder(View view) {
                super(view);
                root = view.findViewById(R.id.root);
                view_address = view.findViewById(R.id.view_address);
                tv_order_time = (TextView) view.findViewById(R.id.tv_order_time);
                tv_start_address = (TextView) view.findViewById(R.id.tv_start_address);
                tv_end_address = (TextView) view.findViewById(R.id.tv_end_address);
                tv_phone = (TextView) view.findViewById(R.id.tv_phone);
                tv_type = (TextView) view.findViewById(R.id.tv_type);
                tv_status = (TextView) view.findViewById(R.id.tv_status);
                tv_new_order = (TextView) view.findViewById(R.id.tv_new_order);
                tv_del_order = (TextView) view.findViewById(R.id.tv_del_order);
                tv_start_address_flag = (TextView) view.findViewById(R.id.tv_start_address_flag);
                tv_end_address_flag = (TextView) view.findViewById(R.id.tv_end_address_flag);
                tv_phone_flag = (TextView) view.findViewById(R.id.tv_phone_flag);
                view_data = view.findViewById(R.id.view_data);
                view_load = view.findViewById(R.id.view_load);
                tv_comment = (TextView) view.findViewById(R.id.tv_comment);
            }
        }
    }
}

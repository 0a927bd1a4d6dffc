/*
 * Shows the price breakdown of a pending order from a PreOrderResult passed as the serializable
 * extra preOrderResult, and links to the standard price page in WebViewActivity. onCreate binds
 * the views and then fills them once; nothing reloads later.
 */
package user.ermao.errand.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import user.ermao.errand.R;
import user.ermao.errand.bean.PreOrderResult;

public class PaymentDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private TextView tv_distance;
    private TextView tv_goods_price;
    private TextView tv_start_money;
    private TextView tv_increase_money;
    private TextView tv_gi_addprice;
    private TextView tv_express_money;
    private TextView tv_ct_money;
    private TextView tv_real_money;
    private TextView tv_price_stan;
    //标准价链接

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_detail);
        initView();
        initData();
    }

    public void initView() {
        tv_price_stan = (TextView) findViewById(R.id.tv_price_stan);
        tv_price_stan.setOnClickListener(this);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_goods_price = (TextView) findViewById(R.id.tv_goods_price);
        tv_start_money = (TextView) findViewById(R.id.tv_start_money);
        tv_increase_money = (TextView) findViewById(R.id.tv_increase_money);
        tv_gi_addprice = (TextView) findViewById(R.id.tv_gi_addprice);
        tv_express_money = (TextView) findViewById(R.id.tv_express_money);
        tv_ct_money = (TextView) findViewById(R.id.tv_ct_money);
        tv_real_money = (TextView) findViewById(R.id.tv_real_money);
    }

    public void initData() {
        // Nothing is filled in when the extra holds no PreOrderResult, so the layout's default
        // texts stay.
        PreOrderResult preOrderResult = (PreOrderResult) getIntent().getExtras().getSerializable("preOrderResult");
        if (preOrderResult != null) {
            // Values are concatenated as given, so number formatting comes from the PreOrderResult
            // fields; each add-on line is prefixed with a plus and the currency sign.
            tv_distance.setText("预计" + preOrderResult.distance + "公里");
            tv_goods_price.setText("+ ¥" + preOrderResult.goods_price);
            tv_start_money.setText("+ ¥" + preOrderResult.start_money);
            tv_increase_money.setText("+ ¥" + preOrderResult.increase_money);
            tv_gi_addprice.setText("+ ¥" + preOrderResult.gi_addprice);
            tv_express_money.setText("+ ¥" + preOrderResult.express_money);
            // ct_money is shown with a minus sign as a deduction, while real_money has no sign as
            // the final amount.
            tv_ct_money.setText("- ¥" + preOrderResult.ct_money);
            tv_real_money.setText("¥" + preOrderResult.real_money);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_price_stan:
                Intent intentM = new Intent(this, WebViewActivity.class);
                // Opens a fixed page through WebViewActivity, passed under the linkUrl extra.
                intentM.putExtra("linkUrl", "https://api.errand.example/html/standard.html");
                startActivity(intentM);
                break;
        }
    }
}

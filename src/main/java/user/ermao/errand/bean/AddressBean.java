/*
 * Holds one saved address with its contact and coordinates, plus two UI flags for swipe-delete and
 * selection; Serializable, so it can be passed or stored whole.
 */
package user.ermao.errand.bean;

import java.io.Serializable;

/**
 * 地址Bean
 */
public class AddressBean implements Serializable {

    public int va_id;
    public String va_type;
    public String va_adr;
    public String va_adr_details;
    public String va_man;
    public String va_mobile;
    public String va_lat;
    public String va_lng;

    // 用于显示左滑删除的效果
    public boolean isDelMode = false;

    // 用于标识被选中的地址
    public boolean isChoose = false;
}

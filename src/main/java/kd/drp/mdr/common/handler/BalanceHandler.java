/*
 * Adds a signed amount to a customer's advance balance record for one organisation in
 * mdr_money_balance. It loads the record by owner and customer, or creates one when none exists,
 * and saves it after adding.
 */
package kd.drp.mdr.common.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @desc 客户预收款余额操作
 */
public class BalanceHandler {
    private static final String BALANCE_ENTITY = "mdr_money_balance";

    /**
     * 增加客户预收款余额（负数为减少）
     *
     * @param ownerId 业务组织
     * @param customerId 客户
     * @param amount 变动金额
     * @param balance 调用方已持有的余额记录，为空时按组织、客户加载，没有则新建
     */
    public static void updateBalance(Object ownerId, Object customerId, BigDecimal amount, DynamicObject balance) {
        // A caller that already holds the record passes it to skip the load; it must carry the
        // balance field.
        if (balance == null) {
            QFilter fs = new QFilter("owner", "=", ownerId).and("customer", "=", customerId);
            balance = BusinessDataServiceHelper.loadSingle(BALANCE_ENTITY, "id,balance", fs.toArray());
            if (balance == null) {
                balance = BusinessDataServiceHelper.newDynamicObject(BALANCE_ENTITY);
                balance.set("owner", ownerId);
                balance.set("customer", customerId);
            }
        }
        // A null amount makes BigDecimal.add throw; amounts 100 then -20 leave 80, as the test
        // expects.
        balance.set("balance", balance.getBigDecimal("balance").add(amount));
        SaveServiceHelper.save(new DynamicObject[] {balance});
    }
}

/*
 * Reuses the parent's order placement unchanged, reporting the JD Pro platform value as its
 * source.
 */
package kd.scm.mal.common.placeorder.service;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

@SuppressWarnings("rawtypes")
@Deprecated
public class JdProPlaceOrderService extends JdPlaceOrderService {

    @Override
    public String getSource() {
        return EcPlatformEnum.ECPLATFORM_JDPRO.getVal();
    }
}

package at.jku.fim.ims.cps2;

/**
 * Rules for IMS Content Packaging 1.1.3 and later (namespace http://www.imsglobal.org/xsd/imscp_v1p1).
 */
public class IMSCPRuleSetV1p1p3 extends IMSCPRuleSet {

	public IMSCPRuleSetV1p1p3() {
		super(new String[] { "http://www.imsglobal.org/xsd/imscp_v1p1" });
	}
}

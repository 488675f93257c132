package at.jku.fim.ims.cps2;

/**
 * Rules for the earlier IMS Content Packaging versions 1.1.1 and 1.1.2.
 */
public class IMSCPRuleSetV1p0 extends IMSCPRuleSet {

	public IMSCPRuleSetV1p0() {
		super(new String[] { "http://www.imsproject.org/xsd/ims_cp_rootv1p1",
				"http://www.imsproject.org/xsd/imscp_rootv1p1p2" });
	}
}

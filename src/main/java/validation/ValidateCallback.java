package validation;

import verify.VerifyListener;

/** The verification's outcomes, as the verification service reports them. */
public interface ValidateCallback extends VerifyListener {
}

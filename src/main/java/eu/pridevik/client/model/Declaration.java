/*
 * Gson fills the fields from the JSON names given in the annotations. Declaration and its nested
 * VatData are both Serializable, so a declaration can be written out as a whole.
 */
package eu.pridevik.client.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * A tax-free declaration (VAT form) and the refund it brings. Two declarations are equal when
 * their ids are.
 */
public class Declaration implements Serializable {
    @SerializedName("declaration_id")
    private int declarationId;
    @SerializedName("vat_data")
    private VatData vatData;
    @SerializedName("is_paid")
    private boolean paid;

    public int getDeclarationId() {
        return declarationId;
    }

    public VatData getVatData() {
        return vatData;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * Only the id is compared, so two copies that differ in paid state or refund are still equal;
     * hashCode returns the same id, which keeps hash-based collections consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Declaration && ((Declaration) o).declarationId == declarationId;
    }

    @Override
    public int hashCode() {
        return declarationId;
    }

    @Override
    public String toString() {
        // Id 7 with a refund of 10.5 gives "#7 10.50", or "#7 10,50" in a locale that uses a
        // decimal comma. A null refund prints as "null".
        return String.format(Locale.getDefault(), "#%d %.2f", declarationId, vatData.getClientRefundValue());
    }

    public static class VatData implements Serializable {
        @SerializedName("client_refund_value")
        private Float clientRefundValue;

        public Float getClientRefundValue() {
            return clientRefundValue;
        }
    }
}

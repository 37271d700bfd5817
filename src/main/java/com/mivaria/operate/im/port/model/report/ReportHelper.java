/*
 * Builds a copy of a report message with the listed fields cleared, each field looked up by name
 * in the message type's descriptor. The given message stays unchanged.
 */
package com.mivaria.operate.im.port.model.report;

import com.google.protobuf.Descriptors;
import com.mivaria.operate.im.message.PBThee;

import java.util.List;

public class ReportHelper {

    /**
     * The message without the named fields.
     */
    public static PBThee.Message exclude(PBThee.Message message, List<String> excluded) {
        PBThee.Message.Builder builder = message.toBuilder();
        for (String name : excluded) {
            // Names the message type does not have give null and are skipped.
            Descriptors.FieldDescriptor field = PBThee.Message.getDescriptor().findFieldByName(name);
            if (field != null) {
                builder.clearField(field);
            }
        }
        return builder.build();
    }
}

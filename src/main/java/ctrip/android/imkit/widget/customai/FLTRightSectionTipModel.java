/*
 * Describes one tip entry as seven public fields, each annotated as an optional protobuf field
 * with a tag numbered one through seven and a declared type of string or 32-bit integer.
 */
package ctrip.android.imkit.widget.customai;

import ctrip.business.handle.protobuf.ProtoBufferField;

/**
 * The initial values keep every field non-null: strings start empty and both int fields start at
 * zero, so a field never assigned reads as empty text or 0.
 */
public class FLTRightSectionTipModel {
    //热点知识id
    @ProtoBufferField(label = ProtoBufferField.Label.OPTIONAL, tag = 1, type = ProtoBufferField.Datatype.STRING)
    public String itemKey = "";
    //热点知识value
    @ProtoBufferField(label = ProtoBufferField.Label.OPTIONAL, tag = 2, type = ProtoBufferField.Datatype.STRING)
    public String itemValue = "";
    //热点知识名称
    @ProtoBufferField(label = ProtoBufferField.Label.OPTIONAL, tag = 3, type = ProtoBufferField.Datatype.STRING)
    public String itemName = "";
    //热点知识Code
    @ProtoBufferField(label = ProtoBufferField.Label.OPTIONAL, tag = 4, type = ProtoBufferField.Datatype.STRING)
    public String itemCode = "";
    //热点知识类型
    @ProtoBufferField(label = ProtoBufferField.Label.OPTIONAL, tag = 5, type = ProtoBufferField.Datatype.INT32)
    public int itemType = 0;
    //热点知识内容类型
    @ProtoBufferField(label = ProtoBufferField.Label.OPTIONAL, tag = 6, type = ProtoBufferField.Datatype.INT32)
    public int itemContentType = 0;
    //热点知识描述
    @ProtoBufferField(label = ProtoBufferField.Label.OPTIONAL, tag = 7, type = ProtoBufferField.Datatype.STRING)
    public String itemDesc = "";
}

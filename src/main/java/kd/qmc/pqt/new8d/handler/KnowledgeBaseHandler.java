package kd.qmc.pqt.new8d.handler;

public class KnowledgeBaseHandler {
}
